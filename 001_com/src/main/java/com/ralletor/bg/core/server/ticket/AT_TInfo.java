package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;

/**
 * What the ticket index (TICKETS/tickets.idx, a tree of ticket sets and their tasks) holds for
 * one ticket: its ID, which is also the name of the ticket's file in the TICKETS folder.
 */
public class AT_TInfo implements BG_IPackable
	{
	private String iID;
	public AT_TInfo()
		{
		iID="";
		}
	public String ID() {return iID;}
	public void setID(String aID) {iID=aID;}
	public void BG_Pack(BG_IOutputStream O) throws IOException
		{
		O.WriteObject(iID);
		}
	public void BG_UnPack(BG_IInputStream I) throws IOException
		{
		iID=(String)I.ReadObject();
		}
	}
