/*
 * Keeps idle JDBC connections for reuse, keyed by connection string, user name and password.
 * GetConnection takes a matching idle connection out of the list, and ReleaseConnection puts one
 * back with the time it was released. A background thread started by the constructor closes
 * entries that have been idle too long. The list is shared by callers and the thread, and every
 * access to it synchronizes on the list itself.
 */
package com.melretor;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDConnectionPool
{
	LinkedList pool = new LinkedList();
	ConnPoolThread th = null;
	
	/**
	 * Idle limit in minutes. An entry idle for 16 minutes gives 960 seconds, which is over 900 and
	 * gets closed; at exactly 15 minutes, 900 is not greater than 900, so the entry stays.
	 */
	private static final int MIN_INACTIVE = 15;
	
	class ConnPoolThread extends Thread
	{
		boolean stopped = false;
		
		public void run()
		{
			int nciclo = 0;
			while(!stopped)
			{
				try
				{
					sleep(1000);
					// Every 60 seconds close connections left unused for more than MIN_INACTIVE minutes
					if (++nciclo == 60)
					{
						nciclo = 0;
						LinkedList toRemove = new LinkedList();
						// Expired entries are unlinked under the lock but closed after it is
						// released, so slow close calls don't hold up GetConnection or
						// ReleaseConnection.
						synchronized(pool)
						{
							ListIterator i = pool.listIterator();
							while(i.hasNext())
							{
								PoolEntry pe = (PoolEntry)i.next();
								if ((System.currentTimeMillis() - pe.LastUsed) / 1000 > MIN_INACTIVE * 60)
								{
									toRemove.add(pe);
									i.remove();
								}
							}
						}
						ListIterator i = toRemove.listIterator();
						while(i.hasNext())
						{
							PoolEntry pe = (PoolEntry)i.next();
							try
							{
								pe.IntCon.close();
							}
							catch(SQLException s){}
							i.remove();
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	public IDConnectionPool()
	{
		th = new ConnPoolThread();
		th.start();
	}
	
	public void StopThread()
	{
		th.stopped = true;
		// Waits at most ten 100 ms intervals and then returns even if the thread is still inside
		// its one-second sleep.
		for (int i = 0; i < 10 && th.isAlive(); i++)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e){}
		}
	}
	
	/**
	 * Removes the first match, so no two callers get the same connection. Returns null when
	 * nothing matches, or when re-enabling auto-commit fails; in that case the connection is
	 * closed and dropped.
	 */
	Connection GetConnection(String cs, String user, String pwd)
	{
		synchronized(pool)
		{
			ListIterator i = pool.listIterator();
			while(i.hasNext())
			{
				PoolEntry pe = (PoolEntry)i.next();
				if (pe.UserName.equals(user) && pe.ConnString.equals(cs) && pe.UserPwd.equals(pwd))
				{
					i.remove();
					try
					{
						pe.IntCon.setAutoCommit(true);
						return pe.IntCon;
					}
					catch(SQLException s)
					{
						s.printStackTrace(System.err);
						try{ pe.IntCon.close();}catch(SQLException ss){ss.printStackTrace(System.err);}
						return null;
					}
				}
			}
		}
		return null;
	}
	
	void ReleaseConnection(String cs, String user, String pwd, Connection con)
	{
		try
		{
			// Rolls back uncommitted work so the next borrower starts clean in auto-commit mode.
			if (!con.getAutoCommit())
			{
				con.rollback();
				con.setAutoCommit(true);
			}
			PoolEntry pe = new PoolEntry();
			pe.ConnString = cs;
			pe.UserName = user;
			pe.UserPwd = pwd;
			pe.IntCon = con;
			// The cleanup thread measures idle time from this timestamp.
			pe.LastUsed = System.currentTimeMillis();
			synchronized(pool)
			{
				pool.add(pe);
			}
		}
		catch(SQLException s)
		{
			s.printStackTrace(System.err);
			// A connection that cannot be reset is closed instead of being pooled.
			try{ con.close();}catch(SQLException ss){ss.printStackTrace(System.err);}
		}
	}
}
