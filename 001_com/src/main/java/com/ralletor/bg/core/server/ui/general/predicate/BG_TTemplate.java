package com.ralletor.bg.core.server.ui.general.predicate;

import com.dorviza.core.predicate.BG_IRule;

/**
 * An attribute that a predicate editor offers: its name in the predicate, its caption, a
 * description (the tool tip of its value, empty for none), the class of its rules and, where its
 * values are picked from a list, the renderer of that list.
 */
public class BG_TTemplate
	{
	private String iAttribute;
	private String iLabel;
	private String iDescription;
	private Class<? extends BG_IRule> iRuleClass;
	private BG_TLocalizedStringRuleRenderer iRenderer;
	public BG_TTemplate(String aAttribute,String aLabel,String aDescription,Class<? extends BG_IRule> aRuleClass)
		{
		this(aAttribute,aLabel,aDescription,aRuleClass,null);
		}
	public BG_TTemplate(String aAttribute,String aLabel,String aDescription,Class<? extends BG_IRule> aRuleClass,BG_TLocalizedStringRuleRenderer aRenderer)
		{
		iAttribute=aAttribute;
		iLabel=aLabel;
		iDescription=aDescription;
		iRuleClass=aRuleClass;
		iRenderer=aRenderer;
		}
	public String getAttribute()
		{
		return iAttribute;
		}
	public String getDescription()
		{
		return iDescription;
		}
	public Class<? extends BG_IRule> getRuleClass()
		{
		return iRuleClass;
		}
	public BG_TLocalizedStringRuleRenderer getRenderer()
		{
		return iRenderer;
		}
	public String toString()
		{
		return iLabel;
		}
	}
