package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.templatenames.T_TName;

/**
 * The template names ("smart names") a panel's fields may use, shared by its fields.
 */
public class SN_TModel
	{
	private T_TName iTName;
	public SN_TModel(T_TName aTName)
		{
		iTName=aTName;
		}
	public T_TName GetTName()
		{
		return iTName;
		}
	}
