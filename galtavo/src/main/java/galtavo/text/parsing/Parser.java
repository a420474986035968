/*
 * Joins the CharSequence and byte-array parsing contracts. ControllingDetail is a base for parsers
 * that keep a detailed flag and throw scan errors carrying it.
 */
package galtavo.text.parsing;

import galtavo.lang.ByteScanException;
import galtavo.lang.CharScanException;

public interface Parser
extends CSParser, T8Parser
{
	public abstract class ControllingDetail<T extends Parser>
	implements Parser
	{
		/**
		 * Defaults to true and belongs to the instance, so changing it on a shared instance
		 * changes it for every caller of that instance.
		 */
		protected boolean detailed = true;
		
		/**
		 * Returns me() so a subclass gets its own type back and the call can be chained.
		 */
		public T detailed(final boolean enabled)
		{
			detailed = enabled;
			
			return me();
		}
		
		protected abstract T me();
		
		protected void error(final String msg, final byte[] bs, final int init, final int err, final int end)
		throws ByteScanException
		{
			throw new ByteScanException(msg,bs,init,err,err,end,detailed);
		}
		
		protected void error(final String msg, final CharSequence cs, final int init, final int err,
		final int end)
		throws CharScanException
		{
			throw new CharScanException(msg,cs,init,err,err,end,detailed);
		}
	}
}
