/*
 * Immutable set of three FileTime values (creation, modification, access), built directly or from
 * BasicFileAttributes. span merges two sets into one covering both, with a null-tolerant static
 * form. equals and hashCode use all three fields.
 */
package galtavo.io;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import galtavo.lang.Comparisons;

/**
 * Group of time attributes associated to some file: creation, last
 * modification and last access time.
 * 
 */
// XXX OOO: finish
public class TimeAttrs {
	
	//////////////////////////////// ATTRIBUTES ////////////////////////////////
	
	// Time attribute(s) (not nullable)
	protected final FileTime creation, mod, access;
	
	//////////////////////////////// LIFECYCLE /////////////////////////////////
	
	public TimeAttrs(FileTime creation, FileTime mod, FileTime access)  {
		// Values are stored as given; hashCode and equals dereference all three, so each must be
		// non-null.
		this.creation=creation;
		this.mod     =mod;
		this.access  =access; }

	public static TimeAttrs of(BasicFileAttributes attrs) {
		// A null attrs gives null, which the static span accepts.
		return attrs==null ? null : new TimeAttrs(attrs.creationTime(), attrs.lastModifiedTime(), attrs.lastAccessTime()); }
	
	//////////////////////////////// ACCESS-OP(s) //////////////////////////////
	
	public FileTime creation() { return creation; }
	public FileTime lastModified() { return mod; }
	public FileTime lastAccess() { return access; }
	
	//////////////////////////////// COMP-OP(s) ////////////////////////////////
	
	/**
	 * Minimum/maximum times of both attributes.
	 */
	public TimeAttrs span(TimeAttrs other) {
		// Creation keeps the earlier of the two times and modification and access keep the later.
		// Merging creation t1 and t2 with t1 before t2 keeps t1.
		return new TimeAttrs(Comparisons.min(creation, other.creation), Comparisons.max(mod, other.mod), Comparisons.max(access, other.access)); }
	
	/**
	 * Null-safe version of {@link #span(TimeAttrs)}.
	 */
	public static TimeAttrs span(TimeAttrs a, TimeAttrs b) {
		// If one side is null the other is returned as is; two nulls give null.
		return a==null ? b : b==null ? a : a.span(b); }
	
	//////////////////////////////// JAVA-WRAP(s) //////////////////////////////
	
	@Override
	public int hashCode() {
		// A sum of the three field hashes, matching equals, which compares the same three fields.
		return creation.hashCode()+mod.hashCode()+access.hashCode(); }
	
	@Override
	public boolean equals(Object oth) {
		return oth instanceof TimeAttrs && equals((TimeAttrs)oth); }
	
	public boolean equals(TimeAttrs oth) {
		return creation.equals(oth.creation) && mod.equals(oth.mod) && access.equals(oth.access); }
	
	@Override
	public String toString() {
		return "TimeAttrs[creation: "+creation+", modification: "+mod+", access: "+access+"]"; }
	
	
	}
