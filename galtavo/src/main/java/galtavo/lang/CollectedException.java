package galtavo.lang;

import java.util.List;

public interface CollectedException<B extends Exception> {

	public abstract java.util.List<B> initCauses();

	/**
	 * Abstraction meant to facilitate collecting.
	 *
	 * @param <B> base exception type.
	 * @param <C> collected exception type, extending both base exception and [[CollectedException]].
	 */
	public abstract class Descriptor<B extends Exception, C extends Exception & CollectedException<B>> {

		/**
		 * `as` turns any throwable into the base type. `collecting` builds the aggregate from the
		 * gathered causes.
		 */
		public abstract B as(Throwable cause);
		public abstract C collecting(List<B> causes);

		/**
		 * New exception collector builder.
		 */
		public ExceptionCollector<B, C> collector() {
			// Each call returns a fresh collector bound to this descriptor.
			return new ExceptionCollector<>(this);
		}

	}

}
