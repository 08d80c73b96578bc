package com.dorviza.utl.concur;

import java.util.LinkedList;

/**
 * A bounded pool of resources that a subclass creates. At most iMaxSize resources exist; they
 * are made when borrowed and none is free, and a borrower waits while all of them are lent out.
 */
public abstract class U_TResourcePool<T>
{
	/**
	 * The handle of one borrowed resource; it is handed back with returnResource.
	 */
	public static class TResourceWrapper<T>
	{
		private final T iResource;

		TResourceWrapper(T pResource)
		{
			iResource = pResource;
		}

		public T getResource()
		{
			return iResource;
		}
	}

	private final int iMaxSize;
	private final long iTimeOut;
	private final LinkedList<TResourceWrapper<T>> iFree = new LinkedList<>();
	private int iCreated;

	/**
	 * @param pMaxSize the most resources the pool holds
	 * @param pTimeOut milliseconds a borrower waits for a free resource; negative waits without limit
	 */
	protected U_TResourcePool(int pMaxSize, long pTimeOut)
	{
		iMaxSize = pMaxSize;
		iTimeOut = pTimeOut;
	}

	/**
	 * Makes one new resource for the pool.
	 */
	protected abstract T createResource() throws Exception;

	/**
	 * A free resource, a new one while fewer than the maximum exist, or else the first one returned
	 * within the time-out. Throws when the time-out passes first.
	 */
	public synchronized TResourceWrapper<T> borrowResource() throws Exception
	{
		long lEnd = System.currentTimeMillis() + iTimeOut;
		while (iFree.isEmpty())
		{
			if (iCreated < iMaxSize)
			{
				TResourceWrapper<T> lWrapper = new TResourceWrapper<>(createResource());
				iCreated++;
				return lWrapper;
			}
			if (iTimeOut < 0)
				wait();
			else
			{
				long lLeft = lEnd - System.currentTimeMillis();
				if (lLeft <= 0)
					throw new Exception("No resource free within " + iTimeOut + " ms");
				wait(lLeft);
			}
		}
		return iFree.removeFirst();
	}

	/**
	 * Hands a borrowed resource back and wakes a waiting borrower.
	 */
	public synchronized void returnResource(TResourceWrapper<T> pWrapper)
	{
		iFree.addLast(pWrapper);
		notifyAll();
	}
}
