package com.ralletor.bg.core.server.gen.xml;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Reads a date written in the XML Schema form, e.g. "2024-05-01T12:30:00Z"; a value with no zone
 * is taken in the local zone.
 */
public class XML_TDateParser
{
    public static Date parse(String aText) throws DatatypeConfigurationException
    {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(aText.trim()).toGregorianCalendar().getTime();
    }
}
