/*
 * Holds a text template as an array of parts, each either literal text or a hole that refers to a
 * value by position, by name, or both. Templates come from a Parser
 * (SimpleNamedTemplateParser.BACKREF by default) or from oldParse. Expanding walks the parts in
 * order, appending literals unchanged and filling holes from a String array, a map keyed by name
 * or a NamedMatchResult, with a default for missing values. A GroupInfo can turn names into
 * positions, either in place through assume or as a new template through assuming. The parser is
 * kept so the source text can be rebuilt from the parts.
 */
package galtavo.text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galtavo.lang.ObjectTrait;
import galtavo.text.regex.GroupInfo;
import galtavo.text.regex.NamedMatchResult;
import galtavo.util.ArrayTrait;
import galtavo.util.Hashable;
import galtavo.util.Hasher;

//------------------------------------------------------------------------------

public class NamedTemplate {
	
	/**
	 * Source text as given; when null, template() rebuilds the text from parts.
	 */
	protected final String template;
	/**
	 * Used only to write parts back out in rebuiltSource.
	 */
	protected final NamedTemplate.Parser parser;
	/**
	 * Literals and holes in template order, stored as passed in.
	 */
	protected final Part[] parts;
	
	public static NamedTemplate parse(final String temp) {
		return SimpleNamedTemplateParser.BACKREF.parse(temp);
	}
	
	/**
	 * Parses backslash syntax by hand. A doubled backslash is one literal backslash; a backslash
	 * followed by digits is a positional hole; a backslash followed by a name in angle brackets is
	 * a named hole, or a positional one if the name is all digits. Literal text gathered so far is
	 * flushed before every hole, even when empty. So a, backslash, 1, b gives Literal a, Hole 1,
	 * Literal b, while a template starting with a hole begins with an empty Literal.
	 */
	public static NamedTemplate oldParse(final String temp) {
		final int len = temp.length();
		final ArrayList<Part> parts = new ArrayList<Part>();
		StringBuilder lit = new StringBuilder();
		char c;
		int init;
		String name;
	ol: for (int i = 0; i < len; ) {
		hl:{
			if ((c = temp.charAt(i ++)) != '\\') {
				lit.append(c);
				continue ol;
			}
			if (i >= len)
				throw new IllegalArgumentException("Template ends with a widow backslash (\\)");
			if ((c = temp.charAt(i ++)) == '\\') {
				lit.append(c);
				continue ol;
			}
			parts.add(new Literal(lit.toString()));
			lit.setLength(0);
			if (Character.isDigit(c)) {
				// init points back at the first digit, which is already consumed. The scan is
				// greedy, so a backslash then 12 is hole 12, not hole 1 followed by text 2.
				for (init = i-1; i < len && Character.isDigit(temp.charAt(i)); ++ i)
					;
				name = temp.substring(init, i);
				try {
					// Digit runs too large for an int are reported as illegal positions.
					int pos = Integer.parseInt(name);
					parts.add(new Hole(pos));
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Illegal numeric reference position "+name);
				}
				continue ol;
			}
			if (c != '<')
				throw new IllegalArgumentException("Unexpected character `"+c+"' after a backslash");
			init = i;
			boolean allDigits = true;
			for (;;) {
				if (i >= len)
					throw new IllegalArgumentException("Template ends within a named reference");
				if ((c = temp.charAt(i ++)) == '>') break;
				allDigits &= Character.isDigit(c);
			}
			// i - init is 1 when the closing > directly follows the <.
			if (i - init <= 1)
				throw new IllegalArgumentException("Empty named reference");
			int pos;
			name = temp.substring(init, i-1);
			if (allDigits)
				try {
					pos = Integer.parseInt(name);
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Illegal numeric reference position "+name);
				}
			else {
				parts.add(new Hole(name));
				// Leaving block hl reaches the end of the loop body, the same as continue ol.
				break hl;
			}
			parts.add(new Hole(pos));
			continue ol;
		}
		}
		// Text after the last hole, added only when non-empty.
		if (lit.length() > 0)
			parts.add(new Literal(lit.toString()));
		return new NamedTemplate(temp, parts.toArray(new Part[parts.size()]));
	}
	
	public NamedTemplate(final String template, final Part[] parts) {
		this(SimpleNamedTemplateParser.BACKREF, template, parts);
	}
	public NamedTemplate(final String template, final List<Part> parts) {
		this(SimpleNamedTemplateParser.BACKREF, template, parts);
	}
	
	public NamedTemplate(final NamedTemplate.Parser parser, final String template, final Part[] parts) {
		this.template = template;
		this.parser = parser;
		this.parts = parts;
	}
	public NamedTemplate(final NamedTemplate.Parser parser, final String template, final List<Part> parts) {
		this(parser, template, parts.toArray(new Part[parts.size()]));
	}
	
	/**
	 * Each Hole counts one and each Literal counts none.
	 */
	public int holes() {
		int n = 0;
		for (final Part p : this.parts)
			n += p.holes();
		return n;
	}
	
	/**
	 * Joins the literal parts before the first hole; for Literal a, Literal b, Hole 1, Literal c
	 * it gives ab.
	 */
	public String prefix() {
		return run(0, this.parts.length, 1);
	}
	
	/**
	 * Walks from the end back to the last hole; for Hole 1 followed by Literal c it gives c.
	 */
	public String suffix() {
		return run(this.parts.length - 1, -1, -1);
	}
	/**
	 * Steps from init by inc until end, which is excluded, or until a part whose literal() is
	 * null, which is a hole.
	 */
	public String run(int init, int end, final int inc) {
		final StringBuilder sb = new StringBuilder();
		for (int i = init; i != end; i += inc) {
			String lit = this.parts[i].literal();
			if (lit == null) break;
			sb.append(lit);
		}
		return sb.toString();
	}
	
	/*
	 * A null set skips that kind of reference.
	 */
	public void references(final Set<Integer> positional, final Set<String> named) {
		// A hole with both a name and a position, as after assume, adds to both sets.
		for (final Part p : this.parts)
			p.references(positional, named);
	}
	
	/**
	 * Names of holes whose position is still -1, meaning named holes that assume or assuming has
	 * not resolved.
	 */
	public Set<String> pureNamedReferences() {
		return pureNamedReferences(new HashSet<String>());
	}
	public Set<String> pureNamedReferences(final Set<String> refs) {
		for (final Part p : this.parts)
			p.pureNamedHoles(refs);
		return refs;
	}
	public boolean hasPureNamedReferences() {
		for (final Part p : this.parts)
			if (p.isPureNamedHole()) return true;
		return false;
	}
	
	public void assume(GroupInfo gi) {
		// Changes holes in place, and a name unknown to gi sets the position to -1. Hole objects
		// can be shared with templates made by assuming, so those templates see the change too.
		for (final Part p : this.parts)
			p.assume(gi);
	}
	
	public NamedTemplate assuming(GroupInfo gi) {
		final Part[] mparts;
		int i;
		i = 0;
		Part mod = null;
		// Copy on write: parts are mapped until the first one that changes, so an unchanged
		// template returns itself. Otherwise the unchanged lead is copied, the changed part is
		// stored and the rest are mapped, and unchanged parts stay shared with this template.
		for (; i < this.parts.length; ++ i) {
			mod = this.parts[i].assuming(gi);
			if (mod != this.parts[i]) break;
		}
		if (i >= this.parts.length)
			return this;
		mparts = new Part[this.parts.length];
		System.arraycopy(this.parts, 0, mparts, 0, i);
		mparts[i ++] = mod;
		for (; i < this.parts.length; ++ i)
			mparts[i] = this.parts[i].assuming(gi);
		return new NamedTemplate(this.parser, this.template, mparts);
	}
	
	public String expand(final String[] assign, final String def) {
		// Each string form defers to the matching builder form. def replaces missing values, and a
		// null def makes a missing value throw IllegalArgumentException.
		final StringBuilder sb = new StringBuilder();
		expand(sb, assign, def);
		return sb.toString();
	}
	public String expand(final Map<Object, String> assign, final String def) {
		final StringBuilder sb = new StringBuilder();
		expand(sb, assign, def);
		return sb.toString();
	}
	public String expand(final NamedMatchResult assign, final String def) {
		final StringBuilder sb = new StringBuilder();
		expand(sb, assign, def);
		return sb.toString();
	}
	
	public void expand(final StringBuilder sb, final String[] assign, final String def) {
		// The array form fills holes by position only, the map form by name only, and the match
		// form prefers the position.
		for (final Part p : this.parts)
			p.expand(sb, assign, def);
	}
	public void expand(final StringBuilder sb, final Map<Object, String> assign, final String def) {
		for (final Part p : this.parts)
			p.expand(sb, assign, def);
	}
	public void expand(final StringBuilder sb, final NamedMatchResult assign, final String def) {
		for (final Part p : this.parts)
			p.expand(sb, assign, def);
	}
	
	public void accept(Visitor vis) {
		for (final Part p : this.parts)
			p.accept(vis);
	}
	
	@Override
	public boolean equals(final Object other) {
		// Equality and hash depend only on parts; the source text and parser are ignored, so two
		// spellings of the same parts are equal.
		return (other instanceof NamedTemplate) && equals((NamedTemplate)other);
	}
	public boolean equals(final NamedTemplate other) {
		return ArrayTrait.equals(this.parts, other.parts);
	}
	@Override
	public int hashCode() {
		Hasher hr = Hasher.Do.newInstance();
		for (final Part p : this.parts)
			p.hashTo(hr);
		return hr.hash32();
	}
	
	public String template() {
		// Falls back to rebuilding the text from parts with this template's parser.
		return this.template != null ? source() : rebuiltSource();
	}
	public String source() {
		return this.template;
	}
	public String rebuiltSource() {
		StringBuilder sb = new StringBuilder();
		for (final Part p : this.parts)
			p.toString(this.parser, sb);
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return template();
	}
	
//------------------------------------------------------------------------------
	
	public static abstract class Part implements Hashable {
		
		public abstract int holes();
		
		public abstract boolean isPureNamedHole();
		public abstract void pureNamedHoles(Set<String> holes);
		
		/**
		 * Text of a literal, or null for a hole; run relies on the null to find the first hole.
		 */
		public abstract String literal();
		
		public abstract void references(Set<Integer> positional, Set<String> named);
		public abstract void assume(GroupInfo gi);
		/**
		 * Returns this when nothing changes, which lets assuming avoid a copy.
		 */
		public abstract Part assuming(GroupInfo gi);
		
		public abstract void expand(StringBuilder sb, String[] assign, String def);
		public abstract void expand(StringBuilder sb, Map<Object, String> assign, String def);
		public abstract void expand(StringBuilder sb, NamedMatchResult assign, String def);
		
		public abstract void accept(Visitor vis);
		
		public abstract void toString(Parser parser, StringBuilder sb);
		
	}
	
	public static class Literal extends Part {
		
		protected final String lit;
		
		public Literal(final String lit) {
			this.lit = lit;
		}
		
		@Override
		public int holes() { return 0; }
		
		@Override
		public String literal() { return this.lit; }
		
		@Override
		public boolean isPureNamedHole() { return false; }
		@Override
		public void pureNamedHoles(Set<String> holes) { /* no holes to bring */ }
		
		@Override
		public void references(Set<Integer> positional, Set<String> names) { /* no refs to bring */ }
		@Override
		public void assume(GroupInfo gi) { /* no holes */ }
		@Override
		public Part assuming(GroupInfo gi) { return this; } // no holes
		
		@Override
		public void expand(StringBuilder sb, String[] assign, String def) {
			sb.append(this.lit);
		}
		@Override
		public void expand(StringBuilder sb, Map<Object, String> assign, String def) {
			sb.append(this.lit);
		}
		@Override
		public void expand(StringBuilder sb, NamedMatchResult assign, String def) {
			sb.append(this.lit);
		}
		
		@Override
		public void accept(Visitor vis) {
			vis.visit(this);
		}
		
		@Override
		public boolean equals(final Object other) {
			return other instanceof Literal && equals((Literal)other);
		}
		public boolean equals(final Literal other) {
			// Calls lit.equals, so lit must not be null.
			return other != null && this.lit.equals(other.lit);
		}
		@Override
		public Hasher hashTo(final Hasher hr) {
			return hr.add(this.lit);
		}
		
		@Override
		public void toString(Parser parser, StringBuilder sb) {
			parser.literal(sb, this.lit);
		}
		
	}
	
	public static class Hole extends Part {
		
		/**
		 * Null for a purely positional hole.
		 */
		protected final String name;
		/**
		 * -1 for a hole known only by name; not final because assume overwrites it.
		 */
		protected int pos;
		
		public Hole(String name) {
			this(name, -1);
		}
		public Hole(int pos) {
			this(null, pos);
		}
		protected Hole(String name, int pos) {
			this.name = name;
			this.pos = pos;
		}
		
		@Override
		public int holes() {
			return 1;
		}
		
		@Override
		public String literal() { return null; }
		
		public int position() {
			return this.pos;
		}
		public String name() {
			return this.name;
		}
		
		@Override
		public boolean isPureNamedHole() {
			return this.pos == -1;
		}
		@Override
		public void pureNamedHoles(Set<String> holes) {
			if (isPureNamedHole()) holes.add(this.name);
		}
		
		@Override
		public void references(Set<Integer> positional, Set<String> named) {
			if (this.pos >= 0 && positional != null)
				positional.add(this.pos);
			if (this.name != null && named != null)
				named.add(this.name);
		}
		@Override
		public void assume(GroupInfo gi) {
			// Unlike assuming, this stores -1 when gi has no group of that name.
			if (this.name != null)
				this.pos = gi.groupPosition(this.name);
		}
		@Override
		public Part assuming(GroupInfo gi) {
			if (this.name != null) {
				final int npos = gi.groupPosition(this.name); // may be -1!
				if (npos >= 0)
					return new Hole(this.name, npos);
				// else, fall through (cannot assume this name)
			}
			return this; // unnamed holes cannot be assumed to anything
		}
		
		@Override
		public void expand(StringBuilder sb, String[] assign, String def) {
			// No position, a position outside the array or a null entry all fall back to the
			// default; pos 3 with a 2-element array uses def.
			String value = 0 <= this.pos && this.pos < assign.length && assign[this.pos] != null
			               ? assign[this.pos] : useDefault(def);
			sb.append(value);
		}
		@Override
		public void expand(StringBuilder sb, Map<Object, String> assign, String def) {
			// Only the name is looked up, so a positional-only hole always takes the default.
			String value = this.name != null ? assign.get(this.name) : null;
			if (value == null) value = useDefault(def);
			sb.append(value);
		}
		@Override
		public void expand(StringBuilder sb, NamedMatchResult assign, String def) {
			// The position wins when both are set, as after assume; a hole with neither takes the
			// default.
			String value = this.pos >= 0 ? assign.group(this.pos) :
			               this.name != null ? assign.group(this.name) :
			               null;
			if (value == null) value = useDefault(def);
			sb.append(value);
		}
		protected String useDefault(String def) {
			if (def != null) return def;
			throw new IllegalArgumentException("No value to expand "+this);
		}
		
		@Override
		public void accept(Visitor vis) {
			vis.visit(this);
		}
		
		@Override
		public boolean equals(final Object other) {
			return other instanceof Hole && equals((Hole)other);
		}
		public boolean equals(final Hole other) {
			// Holes resolved to the same position but carrying different names are not equal.
			return this.pos == other.pos && ObjectTrait.equals(this.name, other.name);
		}
		@Override
		public Hasher hashTo(final Hasher hr) {
			// Hashes pos when it is set and the name otherwise; equal holes share both, so they
			// hash alike.
			return this.pos >= 0 ? hr.add(this.pos) : hr.add(this.name);
		}
		
		@Override
		public void toString(Parser parser, StringBuilder sb) {
			// The positional form is written whenever a position is known, even for a named hole
			// after assume.
			if (this.pos >= 0)
				parser.hole(sb, this.pos);
			else
				parser.hole(sb, this.name);
		}
		
	}
	
//------------------------------------------------------------------------------
	
	public static interface Visitor {
		
		/**
		 * Each Part calls the overload for its own type, and accept visits parts in template
		 * order.
		 */
		public void visit(Literal lit);
		public void visit(Hole hole);
		
	}
	
//------------------------------------------------------------------------------
	
	public static interface Parser {
		
		NamedTemplate parse(String temp);
		
		/**
		 * rebuiltSource calls these part by part to write parts back in this parser's syntax.
		 */
		void literal(StringBuilder sb, String lit);
		void hole(StringBuilder sb, int pos);
		void hole(StringBuilder sb, String name);
		
	}
	
}

//------------------------------------------------------------------------------
