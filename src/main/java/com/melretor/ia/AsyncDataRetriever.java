package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDRemoteConnection;
import com.melretor.IwdsRequest;
import com.melretor.IwdsResponse;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Background thread: callers add lookups and blobs to the In queues and read results from the Out
 * queues.
 */
final class AsyncDataRetriever extends Thread
	{
	List InQueue=Collections.synchronizedList(new LinkedList());
	List OutQueue=Collections.synchronizedList(new LinkedList());
	List BlobInQueue=Collections.synchronizedList(new LinkedList());
	List BlobOutQueue=Collections.synchronizedList(new LinkedList());
	private static final int MAX_BURST_SIZE=5;

	AsyncDataRetriever(String Name) 
		{
		super(Name);
		}

	public void run() 
		{
		while (!isInterrupted()) 
			{
				PLookupValue[] v=null;
				IwdsRequest[] req=null;
				IwdsResponse[] res=null;

				synchronized(InQueue)
					{					
					if(InQueue.size()>0)
						{
						// Up to five lookups go in one batch, sent on the first item's connection: the
						// batch ends before the first lookup on another connection.
						int n=1;
						while(n<Math.min(MAX_BURST_SIZE,InQueue.size()) && ((PLookupValue)InQueue.get(n)).DB==((PLookupValue)InQueue.get(0)).DB)n++;
						v=new PLookupValue[n];
						req=new IwdsRequest[v.length];
						for(int i=0;i<v.length;i++)
							{
							v[i]=(PLookupValue)InQueue.remove(0);
							}
						}
						
					}
				if(v!=null)
					{
					IDRemoteConnection TheDB=v[0].DB;
					for(int i=0;i<v.length;i++)
						{
						req[i]=v[i].DB.PrepareRS(v[i].SQL,v[i].ParamList);
						}
					try
						{
						res=TheDB.DoCommands(req);
						}
					catch(Exception e)
						{
						// res stays null: the lookups are answered below with a null result set
						}
					synchronized(OutQueue)
						{					
						for(int i=0;i<v.length;i++)
							{
							// DB and SQL are cleared to mark the item as answered and release the
							// connection. A failed call or a missing response answers it with a null
							// result set, as a failed blob is answered.
							v[i].DB=null;
							v[i].SQL=null;
							v[i].OutRS=(res!=null && res[i]!=null)?res[i].OutRS:null;
							OutQueue.add(v[i]);
							}
						}
					}

				PBlobCache b=null;
				synchronized(BlobInQueue)
					{					
					// Only one blob is fetched per loop, after any lookup batch.
					if(BlobInQueue.size()>0)
						{
							b=(PBlobCache)BlobInQueue.remove(0);
						}
					}
				if(b!=null)
					{
					IDCachedRowSet OutRS=null;
					try
						{
						OutRS=b.DB.OpenRS(b.SQL,b.ParamList);		
						}
					catch(Exception e)
						{
						// on error the blob is returned with a null result set
						}
					synchronized(BlobOutQueue)
						{					
							b.DB=null;
							b.SQL=null;
							b.OutRS=OutRS;
							BlobOutQueue.add(b);
						}
					}
			try 
				{
				// A 10 ms pause keeps the loop from spinning when queues are empty.
				sleep(10);
				}
			catch (Exception e)
				{
				// Interruption during sleep clears the flag: it is set again, so the loop ends.
				e.printStackTrace(System.err);
				interrupt();
				}
			}
		}
	}
