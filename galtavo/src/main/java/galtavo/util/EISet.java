/*
 * Models a set that is either explicit, an ESet wrapping a HashSet of elements, or implicit, an
 * ISet wrapping a membership predicate. No operation changes a set's own collection or predicate;
 * each one returns either this or a new set. Operations between two EISets use double dispatch.
 * The receiver hands its collection or predicate to the other set, whose Collection or Predicate1
 * overload then picks a static helper for that pair of forms; the protected rdifference does this
 * for difference, which is not symmetric. A null collection or predicate stands for the universe
 * throughout. Results stay explicit when a finite collection bounds them and become predicates
 * otherwise.
 */
package galtavo.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import galtavo.lang.ObjectTrait;
import galtavo.lang.Predicate1;
import galtavo.lang.Predicates;
import galtavo.logic.SLI;

public abstract class EISet<A> implements Iterable<A> {
    
    /* Construction --------------------------------------------------------- */
    
    public static <A> EISet<A> all () {
        // A predicate accepting everything stands for the universe, and every null collection or
        // predicate elsewhere resolves to this set.
        return new ISet<A> (Predicates.<A>all());
    }
    
    public static <A> EISet<A> universe () {
        return EISet.<A> all();
    }
    
    public static <A> EISet<A> just (Collection<A> es) {
        // A null collection means no restriction, so it yields the universe; otherwise the
        // elements are copied into a new HashSet, so later changes to es do not reach the set.
        return (es == null) ? EISet.<A> all() : ESet.<A> copying (es);
    }
    
    public static <A> EISet<A> just (Predicate1<? super A> ps) {
        return (ps == null) ? EISet.<A> all() : new ISet<A> (ps);
    }
    
    /* If es is not null discards ps */
    public static <A> EISet<A> just (Collection<A> es, Predicate1<? super A> ps) {
        return (es != null) ? just (es) : just (ps);
    }
    
    @SafeVarargs
    public static <A> EISet<A> just (A... es) {
        // The array is copied element by element into a fresh HashSet, so wrapping it without a
        // further copy keeps no link to the caller's array; a null array gives the universe.
        return (es == null) ? EISet.<A> all() : ESet.<A> sharing (collection (es));
    }
    
    /* If es is not null discards ps */
    @SafeVarargs
    public static <A> EISet<A> just (Predicate1<? super A> ps, A... es) {
        return (es != null) ? just (es) : just (ps);
    }
    
    public static <A> EISet<A> normalizing (Collection<A> es, Predicate1<? super A> ps) {
        // Picks the narrowest form: when only one side is given that side alone decides, and when
        // both are given the collection is filtered by the predicate, e.g. es {1,2,3,4} with an
        // even test gives an explicit set {2,4}.
        return (ps == null) ? just (es) : (es == null) ? just (ps) : filtering (es, ps);
    }
    
    public static <A> EISet<A> filtering (Collection<A> es, Predicate1<? super A> ps) {
        // A fresh HashSet presized to es.size() is handed to Predicate1.Trait.keep as its target,
        // and the returned collection is wrapped without a copy; es must not be null here.
        return ESet.<A> sharing (Predicate1.Trait.keep (ps, es, EISet.<A> collection (es.size())));
    }

    /* Instance ------------------------------------------------------------- */
    
    public abstract SLI isEmpty();
    public abstract int size();
    public abstract Iterator<A> iterator();
    /**
     * Only ISet reports size -1, so this separates explicit sets, which iterate, from predicate
     * sets, whose iterator throws.
     */
    public boolean isIterable() { return size() > -1; }
    
    /* Set operations */
    
    public abstract EISet<A> added (A value);
    
    public abstract EISet<A> union (EISet<A> set);
    public abstract EISet<A> union (Collection<A> es);
    public abstract EISet<A> union (Predicate1<? super A> is);
    
    public abstract EISet<A> removed (A value);
    
    public abstract EISet<A> difference (EISet<A> set);
    public abstract EISet<A> difference (Collection<A> es);
    public abstract EISet<A> difference (Predicate1<? super A> is);
    
    /**
     * Reverse difference for double dispatch: a.difference(b) calls b.rdifference with a's
     * content, and b then computes that content minus itself.
     */
    protected abstract EISet<A> rdifference (Collection<A> es);
    protected abstract EISet<A> rdifference (Predicate1<? super A> is);
    
    public abstract EISet<A> intersection (EISet<A> set);
    public abstract EISet<A> intersection (Collection<A> es);
    public abstract EISet<A> intersection (Predicate1<? super A> is);
    
    /* Comparison */
    
    public abstract boolean contains (A e);
    /**
     * ISet answers SLI.U to every SLI-returning overload except contains and intersects taking an
     * EISet, which it passes on to the other set.
     */
    public abstract SLI equals (EISet<A> set);
    public abstract SLI equals (Collection<A> es);
    public abstract SLI contains (EISet<A> set);
    public abstract boolean contains (Collection<A> es);
    public abstract SLI isContainedIn (EISet<A> set);
    public abstract SLI isContainedIn (Collection<A> es);
    public abstract SLI isContainedIn (Predicate1<? super A> is);
    public abstract SLI intersects (EISet<A> set);
    public abstract boolean intersects (Collection<A> es);
    public abstract SLI intersects (Predicate1<? super A> is);

    /* Implementation (static) ---------------------------------------------- */
    
    /* Conditional clone */
    
    protected static <A> Collection<A> empty (Collection<A> xs) {
        // The argument is ignored; the result is always a new empty HashSet.
        return EISet.<A> collection();
    }
    
    protected static <A> Collection<A> clone (Collection<A> xs) {
        return collection (xs);
    }
    
    protected static <A> Collection<A> clone (Collection<A> xs, int extra) {
        // Presizes for the elements the caller is about to add, e.g. added passes 1.
        Collection<A> ys = collection (xs.size() + extra);
        ys.addAll (xs);
        return ys;
    }
    
    /* Implementation (static) - set operations ----------------------------- */
    
    /* Conditional union */
    
    protected static <A> EISet<A> union (Collection<A> es, Predicate1<? super A> is) {
        // A null on either side already means everything, so the union is the universe; otherwise
        // a value belongs if it is in es or accepted by is.
        return (es == null || is == null) 
            ? EISet.<A> all() 
            : new ISet<A> (Predicates.or (Predicates.<A> contained (es), is));
    }
    
    protected static <A> EISet<A> intersection (Collection<A> es, Predicate1<? super A> is) {
        // Null stands for the universe and so acts as the identity: both null gives all, one null
        // leaves the other side, both present filters es through is. The es-only branch wraps es
        // without copying it.
        return (es == null) ? ((is == null) 
            ? EISet.<A> all()
            : new ISet<A> (is)
        ) : (is == null) ? new ESet<A> (es)
            : filtering (es, is);
    }
    
    protected static <A> boolean intersects (Predicate1<? super A> is, Collection<A> es) {
        return Predicate1.Trait.some (is, es);
    }
    
    /* Conditional difference */
    
    protected static <A> ESet<A> difference (Collection<A> xs, Collection<A> ys) {
        // Copies xs before removeAll so neither argument changes, e.g. {1,2,3} minus {2,5} gives
        // {1,3}.
        Collection<A> xs2 = clone (xs);
        xs2.removeAll (ys);
        return ESet.<A> sharing (xs2);
    }

    protected static <A> ISet<A> difference (Predicate1<? super A> ps, Predicate1<? super A> qs) {
        // Stays a predicate: a value must be accepted by ps and rejected by qs.
        return new ISet<A> (Predicates.and (ps, Predicates.not (qs)));
    }

    protected static <A> ESet<A> difference (Collection<A> xs, Predicate1<? super A> ps) {
        // Since xs is finite the result stays explicit, built by Predicate1.Trait.drop into a new
        // HashSet.
        return new ESet<A> (Predicate1.Trait.drop (ps, xs, EISet.<A> collection()));
    }

    protected static <A> ISet<A> difference (Predicate1<? super A> ps, Collection<A> xs) {
        // Stays intensional: a value belongs if ps accepts it and it is not in xs, so the
        // predicate side never needs enumeration.
        return new ISet<A> (Predicates.and (ps, Predicates.not (Predicates.<A> contained (xs))));
    }
    
    /* Implementation (static) - null set and collections layer ------------- */
    
    protected static <A> Collection<A> collection() { 
        // Every backing collection is a HashSet, so duplicates collapse and element order is not
        // kept.
        return new HashSet<A>();
    }
    
    protected static <A> Collection<A> collection (int n) {
        return new HashSet<A> (n);
    }
    
    protected static <A> Collection<A> collection (Collection<A> other) {
        return new HashSet<A> (other);
    }
    
    @SafeVarargs
    protected static <A> Collection<A> collection (A... es) {
        // Presized to the array length; duplicate array elements collapse, so the size can come
        // out smaller.
        Collection<A> col = collection (es.length);
        for (A e: es) { col.add (e); }
        return col;
    }

    /* Subclasses ----------------------------------------------------------- */

    public static class ESet<A> extends EISet<A> {

        /* Construction ********************************************************/

        protected final Collection<A> es;
        
        /**
         * Keeps the given collection itself; sharing callers in this class pass collections they
         * have just built.
         */
        protected ESet (Collection<A> es) { this.es = es; }

        protected static <A> ESet<A> sharing (Collection<A> es) { return new ESet<A> (es); }

        /**
         * Copies into a new HashSet before wrapping, unlike sharing.
         */
        protected static <A> ESet<A> copying (Collection<A> es) { return sharing (collection (es)); }

        @SafeVarargs protected static <A> ESet<A> copying (A... es) { return sharing (collection (es)); }
        
        /* Instance ************************************************************/

        @Override public SLI isEmpty () { return SLI.valueOf (es.isEmpty()); }
        
        @Override public int size () { return es.size(); }
        
        @Override public Iterator<A> iterator () { return es.iterator(); }
        
        @Override public EISet<A> added (A value) {
            // Returns this when the value is already present, avoiding a copy; otherwise a copy
            // one larger receives it, e.g. {1,2}.added(3) builds {1,2,3} in a new set.
            if (es.contains (value)) { return this; }
            Collection<A> es2 = clone (es, 1);
            es2.add (value);
            return sharing (es2);
        }
        
        /**
         * The other set receives this collection, so an ESet merges two collections and an ISet
         * builds a combined predicate.
         */
        @Override public EISet<A> union (EISet<A> eis) { return eis.union (es); }
        
        @Override public EISet<A> union (Collection<A> es) {
            // The parameter shadows the field; a null argument is the universe, which absorbs any
            // union.
            if (es == null) { return EISet.all(); }
            Collection<A>  es2 = clone (this.es);
            es2.addAll (es);
            return sharing (es2);
        }
        
        @Override public EISet<A> union (Predicate1<? super A> is) { return EISet.union (es, is); }
        
        @Override public EISet<A> removed (A value) {
            if (!es.contains (value)) { return this; }
            Collection<A> es2 = clone (es);
            es2.remove (value);
            return sharing (es2);
        }
        
        /**
         * Asks the other set for this content minus itself, e.g. {1,2,3}.difference({2}) ends in
         * EISet.difference({1,2,3},{2}) and gives {1,3}.
         */
        @Override public EISet<A> difference (EISet<A> eis) { return eis.rdifference (es); }
        @Override public EISet<A> difference (Collection<A> es) { return EISet.difference (this.es, es); }
        @Override public EISet<A> difference (Predicate1<? super A> is) { return EISet.difference (es, is); }
        
        @Override protected EISet<A> rdifference (Collection<A> es) { return EISet.difference (es, this.es); }
        @Override protected EISet<A> rdifference (Predicate1<? super A> is) { return EISet.difference (is, es); }
        
        @Override public EISet<A> intersection (EISet<A> eis) { return eis.intersection (es); }
        
        @Override public EISet<A> intersection (Collection<A> es) {
            // A null collection is the universe, so intersecting with it changes nothing.
            if (es == null) { return this; }
            Collection<A> es2 = clone (this.es);
            es2.retainAll (es);
            return sharing (es2);
        }
        
        @Override public EISet<A> intersection (Predicate1<? super A> is) {
            if (is == null) { return this; }
            Collection<A> es2 = empty (es);
            for (A e: es) { if (is.accepts (e)) { es2.add (e); } }
            // When every element passed, the set is unchanged and this is returned, e.g. {2,4}
            // with an even test returns itself while {1,2,3} returns a new {2}.
            return (es2.size() == es.size()) ? this : sharing (es2);
        }
            
        @Override public boolean contains (A e) { return es.contains (e); }
        
        /**
         * Passed to the other set with this collection; an ISet answers SLI.U.
         */
        @Override public SLI equals (EISet<A> other) { return other.equals (es); }
        
        @Override public SLI equals (Collection<A> es) { return SLI.valueOf (ObjectTrait.equals (this.es, es)); }
            
        /**
         * Reversed onto the other set's isContainedIn with this collection: an ESet checks that
         * this collection holds all of its own, an ISet answers SLI.U.
         */
        @Override public SLI contains (EISet<A> other) { return other.isContainedIn (es); }
        @Override public boolean contains (Collection<A> es) { return this.es.containsAll (es); }
        
        /**
         * Uses the boolean contains(Collection) overload, so the answer is decided even when other
         * is an ISet.
         */
        @Override public SLI isContainedIn (EISet<A> other) { return SLI.valueOf (other.contains (es)); }
        
        @Override public SLI isContainedIn (Collection<A> es) { return SLI.valueOf (es.containsAll (this.es)); }
        
        @Override public SLI isContainedIn (Predicate1<? super A> is) { return SLI.valueOf (Predicate1.Trait.all (is, es)); }

        @Override public SLI intersects (EISet<A> other) { return SLI.valueOf (other.intersects (es)); }

        @Override public boolean intersects (Collection<A> es) { return CollectionTrait.intersects (this.es, es); }

        @Override public SLI intersects (Predicate1<? super A> is) { return SLI.valueOf (EISet.<A> intersects (is, es)); }
        
        @Override public String toString () { return "EISet[" + es + "]"; }
        
    }
       
    /**
     * Membership comes only from the predicate is, so the set is never enumerated: size is -1,
     * iterator throws and emptiness is SLI.U.
     */
    public static class ISet<A> extends EISet<A> {
        
        /* Construction ********************************************************/
        
        protected final Predicate1<? super A> is;
        
        public ISet (Predicate1<? super A> is) { this.is = is; }
        
        /* Instance ************************************************************/
        
        @Override public SLI isEmpty () { return SLI.U; }
        
        @Override public int size () { return -1; }
        
        @Override public Iterator<A> iterator () throws UnsupportedOperationException { throw new UnsupportedOperationException(); }

        @Override public EISet<A> added (A value) { 
            // A value already accepted leaves the set as is; otherwise an equality test for it is
            // or-ed with the predicate.
            return (is.accepts (value)) ? this : new ISet<A> (Predicates.or (Predicates.<A> is (value), is)); 
        }
        
        /**
         * Passes the predicate to the other set: an ESet returns EISet.union of its collection and
         * is, an ISet ors the two predicates.
         */
        @Override public EISet<A> union (EISet<A> eis) { return eis.union (is); }
        @Override public EISet<A> union (Collection<A> es) { return EISet.union (es, is); }
        @Override public EISet<A> union (Predicate1<? super A> is) { 
            // Null is the universe, so the union is everything.
            return (is == null) ? EISet.<A> all() : new ISet<A> (Predicates.or (this.is, is)); 
        }
        
        @Override public EISet<A> removed (A value) { 
            // A value already rejected leaves this unchanged; otherwise a rejection of that value
            // is and-ed with the predicate.
            return (!is.accepts (value)) ? this : new ISet<A> (Predicates.and (Predicates.<A> isNot (value), is)); 
        }
        
        /**
         * The other set computes this predicate minus itself, and both of its rdifference forms
         * return an ISet.
         */
        @Override public EISet<A> difference (EISet<A> eis) { return eis.rdifference(is); }
        @Override public EISet<A> difference (Collection<A> es) { return EISet.difference (is, es); }
        @Override public EISet<A> difference (Predicate1<? super A> is) { return EISet.difference (this.is, is); }

        @Override protected EISet<A> rdifference (Collection<A> es) { return EISet.difference (es, is); }
        @Override protected EISet<A> rdifference (Predicate1<? super A> is) { return EISet.difference (is, this.is); }
        
        @Override public EISet<A> intersection (EISet<A> eis) { return eis.intersection (is); }
        @Override public EISet<A> intersection (Collection<A> es) { return EISet.intersection (es, is); }
        @Override public EISet<A> intersection (Predicate1<? super A> is) { 
            // Null means the universe, so the set is unchanged; otherwise both predicates must
            // accept.
            return (is == null) ? this : new ISet<A> (Predicates.and (this.is, is));
        }
        
        @Override public boolean contains (A e) { return is.accepts (e); }
        @Override public SLI equals (EISet<A> set) { return SLI.U; }
        @Override public SLI equals (Collection<A> es) { return SLI.U; }
        /**
         * Reversed onto the other set: an ESet tests its elements against is, an ISet answers
         * SLI.U.
         */
        @Override public SLI contains (EISet<A> other) { return other.isContainedIn (is); }
        @Override public boolean contains (Collection<A> es) { return Predicate1.Trait.all (is, es); }
        @Override public SLI isContainedIn (EISet<A> other) { return SLI.U; }
        @Override public SLI isContainedIn (Collection<A> es) { return SLI.U; }
        @Override public SLI isContainedIn (Predicate1<? super A> is) { return SLI.U; }

        @Override public SLI intersects (EISet<A> other) { return other.intersects (is); }

        /**
         * Decided by testing the collection's elements against is, which is finite even though
         * this set is not.
         */
        @Override public boolean intersects (Collection<A> es) { return EISet.<A> intersects (is, es); }

        @Override public SLI intersects (Predicate1<? super A> is) { return SLI.U; }
        
        @Override public String toString () { return "EISet[" + is + "]"; }
        
    }
    
}
