/*
 * Parses and holds messenger contacts and location points that travel as pipe-separated strings. A
 * Client is built either from a four-field "id|name|group|online" pack or from a name and group
 * whose joined text serves as the id. Callers set the new-message flag later. The nested
 * coordinate type converts both ways between its four fields and an "id|lat|lng|date" pack.
 */
package com.minedor.messenger.client;

import com.minedor.utils.Global;

import java.util.StringTokenizer;

public class Client
{
	
	private String clientName;
	private String clientGroup;
	private String clientId;
	private boolean online;
	private boolean newMessage;
	
	public Client(String pack) throws Exception
	{
		StringTokenizer stringTokenized = new StringTokenizer(pack, "|");
		// StringTokenizer skips empty fields, so "a||b|1" yields three tokens and is rejected.
		if (stringTokenized.countTokens() != 4)
			throw new Exception("bad pack format");

		clientId=stringTokenized.nextToken();
		clientName=stringTokenized.nextToken();
		clientGroup=stringTokenized.nextToken();
		// Only the exact token "1" marks the client online; "0", "true" or "yes" all give false.
		online=stringTokenized.nextToken().equals("1");
	}
	
	public Client(String pClientName, String pClientGroup)
	{
		// Here online stays false, and the id is simply name plus group, e.g. "bob" and "team"
		// give "bobteam".
		this.clientId=pClientName+pClientGroup;
		this.clientName=pClientName;
		this.clientGroup=pClientGroup;
	}
	
	public String getClientName()
	{
		return clientName;
	}

	public String getClientGroup()
	{
		return clientGroup;
	}
	
	public String getClientId()
	{
		// An empty stored id falls back to the same name-plus-group joining as the two-argument
		// constructor.
		if(Global.isEmpty(clientId))
			return clientName+clientGroup;

		return clientId;
	}

	public boolean isOnline()
	{
		return online;
	}
	
	public boolean haveNewMessage()
	{
		return newMessage;
	}
	
	public void setNewMessage(boolean havenew)
	{
		this.newMessage=havenew;
	}
		
	public static class O_MESSAGE_COORDS
	{
		
		public String N_ID;
		public double N_LAT;
		public double N_LNG;
		public long N_DATE;
		
		/**
		 * Produces the format the string constructor reads back; a null N_ID is written as "null".
		 */
		public String pack()
		{
			StringBuilder result=new StringBuilder();
			
			result.append(""+N_ID+"|");
			result.append(""+N_LAT+"|");
			result.append(""+N_LNG+"|");
			result.append(""+N_DATE);
			
			return result.toString();
		}
		public O_MESSAGE_COORDS()
		{
			
		}
		
		public O_MESSAGE_COORDS(String N_ID, double N_LAT, double N_LNG, long N_DATE)
		{
			this.N_ID=N_ID;
			this.N_LAT=N_LAT;
			this.N_LNG=N_LNG;
			this.N_DATE=N_DATE;
		}
		
		public O_MESSAGE_COORDS(String pack) throws Exception
		{
			StringTokenizer stringTokenized = new StringTokenizer(pack, "|");
			if (stringTokenized.countTokens() != 4)
			{
				Global.logE("ERROR : bad pack message coords");
				throw new Exception("bad pack message coords");
			}
			
		    try
		    {
		    	N_ID=stringTokenized.nextToken();
		    	N_LAT=Double.valueOf(stringTokenized.nextToken());
		    	N_LNG=Double.valueOf(stringTokenized.nextToken());
		    	// Long.valueOf rejects a date written as "12.0", which raises
		    	// NumberFormatException.
		    	N_DATE=Long.valueOf(stringTokenized.nextToken());
		    }
		    catch (NumberFormatException n ) 
		    {
		    	// NumberFormatException is caught before the general case so it gets its own log
		    	// line; both handlers rethrow.
		    	Global.logE("ERROR : bad pack message coords number format");
		    	throw n;
		    }
		    catch (Exception e ) 
		    {
		    	Global.logE("ERROR : bad pack message coords "+e.getLocalizedMessage());
		    	throw e;
		    }
		}
	}
}
