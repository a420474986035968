/*
 * Models units as an integral scale plus a suffix, and groups them in a System that converts long
 * counts to text such as "1.54kB" and parses such text back. A System keeps two sorted arrays.
 * Preferred units are ordered by BY_SCALE, and humanSize searches them to pick a unit. Every unit
 * is ordered by BY_SUFFIX, and parse searches them through unit() to read a suffix. Systems are
 * built from a flat list of scales, each followed by its suffixes, as BYTES shows; failures in
 * building or parsing throw IllegalArgumentException through the static helpers at the end.
 */
package galtavo.lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galtavo.util.ArrayTrait;
import galtavo.util.BinarySearch;
import galtavo.util.CollectionTrait;
import galtavo.util.OpaqueSearchable;

/** A unit of measurement given by an integral scale and a suffix */
public class DiscreteUnit {
    
    /* Units *************************************************************************************/
    
    protected final long scale;
    protected final String suffix;
    /**
     * Marks the suffix that humanSize may print; only preferred units enter a System's scale
     * array.
     */
    protected final boolean preferred;
    
    public DiscreteUnit(long scale, String suffix, boolean preferred) {
        this.scale = scale;
        this.suffix = suffix;
        this.preferred = preferred;
    }
    
    public DiscreteUnit(long scale, String suffix) { this(scale, suffix, false); }
    
    public long scale() { return scale; }
    public String suffix() { return suffix; }
    public boolean preferredSuffix() { return preferred; }
    
    /**
     * Converts a count of this unit to base units, e.g. 3 of a unit with scale 1024 gives 3072;
     * long multiplication wraps silently on overflow.
     */
    public long scale(long value) { return value * scale; }
    
    /**
     * Prints as suffix=scale, e.g. kB=1000.
     */
    public String toString() { return suffix + "=" + scale; }
    
    
    /* Comparability *****************************************************************************/
    
    public static ByScale BY_SCALE = new ByScale();
    /**
     * Treats equal suffixes as equal, so when a suffix is duplicated a lookup by suffix may return
     * any unit carrying it.
     */
    public static BySuffix BY_SUFFIX = new BySuffix();
    
    public static class ByScale implements Comparator<DiscreteUnit> {
        @Override public int compare(DiscreteUnit u1, DiscreteUnit u2) {
            int c = Comparisons.compare(u1.scale(), u2.scale());
            // On equal scales, the preferred flag and then the suffix break the tie, so units with
            // distinct suffixes never compare equal.
            if (c == 0) c = Comparisons.compare(u1.preferredSuffix(), u2.preferredSuffix());
            if (c == 0) c = Comparisons.compare(u1.suffix(), u2.suffix());
            return c;
        }
    }
    
    public static class BySuffix implements Comparator<DiscreteUnit> {
        @Override public int compare(DiscreteUnit u1, DiscreteUnit u2) {
            return Comparisons.compare(u1.suffix(), u2.suffix());
        }
    }
    
    
    /* Systems *********************************************************************************/
    
    /** Groups related units in a system. The arguments are scales, each one followed by its
      * suffixes; the first suffix of each scale is the preferred one.
      */
    public static System system(Object... ssps) { return System.of(ssps); }
    
    /** The unit without suffix and scale 1.
      */
    public static final DiscreteUnit NONE = new DiscreteUnit(1, "");
    /**
     * Decimal scales carry lowercase-initial suffixes and binary scales uppercase ones, and the
     * first suffix of each scale is preferred. Doubles such as 1e9 become longs through
     * Number.longValue. The 1024l literals keep the products from 2^40 upward out of int overflow.
     * BY_SCALE and BY_SUFFIX are declared above this line, so they are already set when this
     * initializer sorts with them.
     */
    public static final System BYTES = system(
        1000.0, "kB" , "k" , 1024, "KiB", "KB", "K"
      , 1000000, "mB", "m", 1024 * 1024, "MiB", "MB", "M"
      , 1e9, "gB" , "g", 1024 * 1024 * 1024, "GiB", "GB", "G"
      , 1e12, "tB", "t", 1024l * 1024 * 1024 * 1024, "TiB", "TB", "T" 
      , 1e15, "pB", "p", 1024l * 1024 * 1024 * 1024 * 1024, "PiB", "PB", "P"
      , 1e18, "eB", "e", 1024l * 1024 * 1024 * 1024 * 1024 * 1024, "EiB", "EB", "E"
    );
    
    public static class System {
        /**
         * Matches a leading decimal number with an optional sign, fraction and exponent, such as
         * "-1.5e3" or ".5". parse applies it with lookingAt, so the text after the match is taken
         * as the suffix.
         */
        protected static final Pattern SCALE_PATTERN
        = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?|\\.\\d+(?:[eE][+-]?\\d+)?)");
        
        /**
         * Holds 10^0 through 10^18. The check below fails class loading unless 10^19 would
         * overflow a long, so the table holds every power of ten a long can represent.
         */
        protected static final long[] POW10 = new long[19];
        static {
            POW10[0] = 1;
            for (int i = 1; i < POW10.length; i++) POW10[i] = POW10[i - 1] * 10;
            if (Long.MAX_VALUE / POW10[POW10.length - 1] >= 10) {
                throw new IllegalStateException("Not all long powers of 10");
            }
        }
        
        // Sorted by scale
        protected final DiscreteUnit[] unitsByScale;
        // Sorted by suffix for accelerated search
        protected final DiscreteUnit[] unitsBySuffix;
        
        protected System(DiscreteUnit[] unitsByScale, DiscreteUnit[] unitsBySuffix) {
            this.unitsByScale = unitsByScale;
            this.unitsBySuffix = unitsBySuffix;
        }
        
        public static System of(List<DiscreteUnit> units) {
            return of(units.toArray(new DiscreteUnit[units.size()]));
        }
        
        /**
         * Only preferred units enter the scale array, so humanSize prints only preferred suffixes,
         * while every unit can be parsed by its suffix. unit() compares suffixes with the same
         * Comparisons.compare that BY_SUFFIX sorts with, which its binary search relies on.
         */
        public static System of(DiscreteUnit... units) {
            DiscreteUnit[] unitsByScale = preferred(units);
            Arrays.sort(unitsByScale, BY_SCALE);
            DiscreteUnit[] unitsBySuffix = ArrayTrait.copyOf(units);
            Arrays.sort(unitsBySuffix, BY_SUFFIX);
            return new System(unitsByScale, unitsBySuffix);
        }
        
        /**
         * Reads groups of the form scale, suffix, suffix. For example, (1000.0, "kB", "k", 1024,
         * "KiB") gives kB and k at 1000, with kB preferred, and KiB at 1024, preferred. It throws
         * when a non-number stands where a scale is due, when a scale is negative, or when a scale
         * is followed directly by another number or by the end. longValue truncates non-integral
         * scales.
         */
        public static System of(Object... ssps) {
            int l = ssps.length;
            List<DiscreteUnit> units = new ArrayList<>(l / 2);
            for (int i = 0; i < l; ) {
                if (!(ssps[i] instanceof Number)) scaleNotLegalNumber(ssps, i);
                long scale = ((Number) ssps[i]).longValue();
                if (scale < 0) scaleNotLegalNumber(ssps, i);
                int j = i + 1;
                while (j < l && ssps[j] instanceof String) j++;
                if (j == i + 1) noSuffixes(ssps, i);
                for (int k = i + 1; k < j; k++) {
                    DiscreteUnit unit = new DiscreteUnit(scale, (String) ssps[k], k == i + 1);
                    units.add(unit);
                }
                i = j;
            }
            return of(units);
        }
        
        /**
         * Counts matches first so the result array has exactly the right size, then fills it in
         * input order.
         */
        public static DiscreteUnit[] preferred(DiscreteUnit... units) {
            int n = 0;
            for (DiscreteUnit unit: units) if (unit.preferredSuffix()) n++;
            DiscreteUnit[] punits = new DiscreteUnit[n];
            n = 0;
            for (DiscreteUnit unit: units) if (unit.preferredSuffix()) punits[n++] = unit;
            return punits;
        }
        
        /**
         * Counts preferred units only, not every suffix.
         */
        public int units() { return unitsByScale.length; }
        
        /* Transformations between an unit to another */
        
        public String humanSize(long m) { return humanSize(m, 2); }
        public String humanSize(long m, int digits) { return humanSize(m, digits, 10); }
        /**
         * Picks the largest preferred unit whose scale does not exceed the magnitude and, when
         * base is positive, is a multiple of base. So base 10 skips 1024 and base 1024 skips 1000.
         * The value is then rounded to the given number of decimals. Because rounding can reach
         * the next unit, the choice repeats until it settles. For example, 999999 in kB rounds to
         * 100000 hundredths, i.e. 1000000, which then selects mB and prints 1mB.
         */
        public String humanSize(long m, int digits, final long base) {
            // pow10 stops at 10^18, so the split below must not use more digits than that.
            digits = Math.min(digits, POW10.length - 1);
            long pm = Math.abs(m);
            double r = 0;
            int previ = -1;
            DiscreteUnit unit = null;
            while (true) {
                final long fpm = pm;
                int i = BinarySearch.search(unitsByScale.length, new OpaqueSearchable() {
                    @Override public int compareTo(int i) {
                        return Comparisons.compare(fpm, unitsByScale[i].scale());
                    }
                });
                // A miss becomes the entry just before the offset that Comparisons.failOffset
                // derives, and this can be -1.
                if (i < 0) i = Comparisons.failOffset(i) - 1;
                if (base > 0) {
                    while (i >= 0 && (unitsByScale[i].scale() % base) != 0) i--;
                }
                // Stops once rounding no longer moves pm to another unit. When i is -1 on the
                // first pass it stops at once, so values below the smallest eligible scale, such
                // as 500, print as plain numbers.
                if (i == previ) break;
                previ = i;
                unit = unitsByScale[i];
                long p10 = pow10(digits);
                // With 2 digits, r counts hundredths of the unit: 1536 in kB gives round(153600 /
                // 1000) = 154, and pm becomes 1540 for the next pass.
                r = Math.round(((double) pm * p10) / unit.scale());
                pm = (long) (r * unit.scale() / p10);
            }
            if (previ < 0) return Long.toString(m);
            else {
                String hs = Long.toString((long) r);
                int len = hs.length();
                int zeros;
                // Counts the trailing zeros of the fraction so they are dropped: r = 154 prints
                // 1.54kB, 150 prints 1.5kB and 200 prints 2kB.
                for (zeros = 0; zeros < digits; zeros++) {
                    if (hs.charAt(len - (zeros  + 1)) != '0') break;
                }
                // The sign is taken from m because r was computed from the absolute value.
                String sign = m >= 0 ? "" : "-";
                String integral = hs.substring(0, len - digits);
                return zeros == digits
                  ? (sign + integral + unit.suffix())
                  : (sign + integral + "." + hs.substring(len - digits, len - zeros) + unit.suffix());
            }
        }
        
        protected static long pow10(int n) { return POW10[Math.max(0, Math.min(n, POW10.length - 1))]; }
        
        /**
         * Trims the text, reads a leading number and looks up the rest as a suffix. " 1.5 KiB "
         * gives 1.5 * 1024 = 1536, and "10" with no suffix uses NONE and gives 10. Suffixes are
         * matched exactly as written, so in BYTES "k" is 1000 and "K" is 1024.
         */
        public long parse(String code) {
            String kernel = code.trim();
            Matcher m = SCALE_PATTERN.matcher(kernel);
            if (!m.lookingAt()) noFactor(code);
            String factorCode = m.group();
            String unitCode = kernel.substring(factorCode.length()).trim();
            double factor;
            // badFactor always throws; the return after it only lets the compiler treat factor as
            // definitely assigned.
            try { factor = Double.parseDouble(factorCode); }
            catch (NumberFormatException e) { badFactor(code, factorCode); return 0; }
            DiscreteUnit unit;
            if (unitCode.isEmpty()) unit = DiscreteUnit.NONE;
            else {
                unit = unit(unitCode);
                if (unit == null) unknownUnit(code, unitCode);
            }
            return scale(factor, unit);
        }
        
        /**
         * Searches every unit, preferred or not, by its trimmed suffix, and returns null when the
         * suffix is absent.
         */
        public DiscreteUnit unit(final String unitCode) {
            final String trimmed = unitCode.trim();
            int i = BinarySearch.search(unitsBySuffix.length, new OpaqueSearchable() {
                @Override public int compareTo(int i) {
                    return Comparisons.compare(trimmed, unitsBySuffix[i].suffix());
                }
            });
            return i < 0 ? null : unitsBySuffix[i];
        }
        
        /**
         * Rejects products above Long.MAX_VALUE before rounding, because Math.round would
         * otherwise clamp them to that value.
         */
        protected long scale(double factor, DiscreteUnit unit) {
            double t = factor * unit.scale();
            if (t > (double) Long.MAX_VALUE) tooBig(factor, unit);
            return Math.round(t);
        }
        
        @Override public String toString() {
            return "DiscreteUnit.System[" + CollectionTrait.toString(unitsByScale) + "]";
        }
        
        /**
         * Each helper from here on throws IllegalArgumentException and never returns normally, so
         * code after a call to one runs only on valid input.
         */
        protected static void scaleNotLegalNumber(Object[] ssps, int i) {
            throw new IllegalArgumentException("Element `"
              + ssps[i]
              + "' at "
              + i
              + " should be a positive number"
            );
        }
        
        protected static void noSuffixes(Object[] ssps, int i) {
            throw new IllegalArgumentException("No suffixes for value `" + ssps[i] + "' at " + i);
        }
        
        protected static void noFactor(String code) {
            throw new IllegalArgumentException("Cannot find scale at `" + code + "'");
        }
        
        protected static void badFactor(String code, String factorCode) {
            throw new IllegalArgumentException("Factor `"
              + factorCode
              + "' at `"
              + code
              + "' is not a legal float number"
            );
        }
        
        protected static void unknownUnit(String code, String unitCode) {
            throw new IllegalArgumentException("Unit `"
              + unitCode
              + "' at `"
              + code
              + "' is not a unit in this system"
            );
        }
        
        protected static void tooBig(double factor, DiscreteUnit unit) {
            throw new IllegalArgumentException("Factor "
              + factor
              + (unit.suffix().isEmpty() ? "" : (" of " + unit.suffix()))
              + " is to big to be represented in an long"
            );
        }
        
    }
    
}
