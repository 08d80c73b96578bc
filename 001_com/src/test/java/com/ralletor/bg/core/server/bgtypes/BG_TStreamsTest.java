/*
 * Round-trips objects through the binary pair BG_TOutputStream/BG_TInputStream and the
 * human-readable pair of streams. The same sample goes through both, and CheckSame compares what
 * comes back. Exceptions are written with the prefix and postfix in binary, and with a plain
 * WriteObject in text. The other tests cover a hand-built stream for an exception class this side
 * lacks, hand-written text as in a .cfs file, and a filter stored by a version-2 writer.
 */
package com.ralletor.bg.core.server.bgtypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Objects survive the binary and the human-readable BG streams. */
class BG_TStreamsTest
{
    /**
     * Seven objects: the first six are compared with equals in CheckSame, and the link at index 6
     * is checked field by field. The table nests a list, a date and the null marker, and the
     * vector mixes numeric widths.
     */
    private static Object[] Sample()
    {
        BG_TTree tree = new BG_TTree();
        BG_TTree props = new BG_TTree();
        props.Add("bg.rawip", new BG_TTree("1"));
        props.Add("Port", new BG_TTree(new BG_TUInt16(8123)));
        tree.Add("Properties", props);
        BG_TList list = new BG_TList();
        list.addElement("a");
        list.addElement("B");
        Hashtable table = new Hashtable();
        table.put("when", new Date(1234567L));
        table.put("list", list);
        table.put("none", BG_TAnyNull.sInstance);
        Vector v = new Vector();
        // 1L << 40 needs more than 32 bits, so it must come back as a long. 0xFFFFFFFFL is
        // 4294967295, which would read as -1 if it were taken as a signed int.
        v.add(Long.valueOf(1L << 40));
        v.add(new BG_TUInt32(0xFFFFFFFFL));
        v.add(Double.valueOf(-2.5));
        v.add(Boolean.FALSE);
        return new Object[] { tree, table, v, new BG_TURL("file://host/share/dir/f.txt"), -7, "plain",
            new CFS_TLink(CFS_TLink.DLL, "lib \"x\"\n", new BG_TUInt8(3)) };
    }

    private static void CheckSame(Object[] aIn, Object[] aOut)
    {
        // Only indexes 0 to 5 are compared with equals; the CFS_TLink is checked by its fields
        // below.
        assertArrayEquals(java.util.Arrays.copyOf(aIn, 6), java.util.Arrays.copyOf(aOut, 6));
        // The null marker must come back as the same single instance, not as an equal copy.
        assertSame(BG_TAnyNull.sInstance, ((Hashtable) aOut[1]).get("none"));
        assertTrue(((Hashtable) aOut[1]).get("list") instanceof BG_TList);
        // Index 1 holds "B" in Sample, so finding "b" there shows that the order is kept and that
        // indexOf2 matches despite the case.
        assertEquals(1, ((BG_TList) ((Hashtable) aOut[1]).get("list")).indexOf2("b"));
        CFS_TLink link = (CFS_TLink) aOut[6];
        // The quote and the newline test the escaping that the text stream needs.
        assertEquals("lib \"x\"\n", link.getParameter());
        assertEquals(new BG_TUInt8(3), link.getOptions());
        // The path "Properties/Port" with '/' as separator leads to the BG_TUInt16 8123 set in
        // Sample.
        assertEquals(8123, ((BG_TUInt16) ((BG_TTree) aOut[0]).GetDataOfChild("Properties/Port", '/')).intValue());
    }

    @Test
    void binaryStreamKeepsObjectsAndExceptions() throws Exception
    {
        Object[] in = Sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BG_TOutputStream out = new BG_TOutputStream(bytes);
        for (Object o : in)
            out.WriteObject(o);
        BGM_TProxy.BGM_EServerNotFound exc = new BGM_TProxy.BGM_EServerNotFound();
        exc.SetMessage("no CFS");
        // In binary, the exception is framed by an any-prefix and a postfix, yet it is read back
        // with a single ReadObject.
        out.WriteBG_TAnyPrefix(exc);
        out.WriteObject(exc);
        out.WriteBG_TAnyPostfix();

        BG_TInputStream rd = new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Object[] back = new Object[in.length];
        for (int i = 0; i < back.length; i++)
            back[i] = rd.ReadObject();
        CheckSame(in, back);
        BGM_TProxy.BGM_EServerNotFound excBack = (BGM_TProxy.BGM_EServerNotFound) rd.ReadObject();
        assertEquals("BGM_EServerNotFound", excBack.GetSubClassName());
        assertEquals("no CFS", excBack.getMessage());
    }

    @Test
    void unknownExceptionClassComesBackAsBG_EException() throws Exception
    {
        // what a peer writes for an exception class that this side lacks
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BG_TOutputStream out = new BG_TOutputStream(bytes);
        BG_EException exc = new BG_EException();
        exc.SetSubClassName("AT_EIllegalPath");
        exc.SetMessage("bad path");
        // Builds by hand the layout a peer writes: the T_PACKABLE tag, the full class name, the
        // class header, the packed fields, the trailer and T_PACKEND. No class of that name exists
        // on this side, so the reader must fall back to BG_EException and keep the sub-class name.
        bytes.write(BG_TOutputStream.T_PACKABLE);
        out.WriteText("com.other.AT_TProxy$AT_EIllegalPath");
        out.InsertClassHeader("BG_EException");
        exc.BG_Pack(out);
        out.InsertClassTrailer("BG_EException");
        bytes.write(BG_TOutputStream.T_PACKEND);
        BG_EException back = (BG_EException) new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray())).ReadObject();
        assertEquals("AT_EIllegalPath", back.GetSubClassName());
        assertEquals("bad path", back.getMessage());
    }

    @Test
    void textStreamKeepsObjects() throws Exception
    {
        Object[] in = Sample();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(bytes);
        for (Object o : in)
            out.WriteObject(o);
        BGM_TProxy.BGM_EServerNotFound exc = new BGM_TProxy.BGM_EServerNotFound();
        exc.SetMessage("no CFS");
        // The text stream writes the exception with WriteObject alone, with no prefix or postfix.
        out.WriteObject(exc);

        BG_THumanReadableInputStream rd = new BG_THumanReadableInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Object[] back = new Object[in.length];
        for (int i = 0; i < back.length; i++)
            back[i] = rd.ReadObject();
        CheckSame(in, back);
        assertEquals("no CFS", ((BGM_TProxy.BGM_EServerNotFound) rd.ReadObject()).getMessage());

        // a hand-written value, as in a .cfs file
        Object v = new BG_THumanReadableInputStream(new StringReader("BG_TTree(null) { \"Port\" = BG_TTree(8100) }")).ReadObject();
        // The unquoted 8100 reads back as an int. GetDataOfChild takes a single name here, with no
        // separator.
        assertEquals(8100, ((BG_TTree) v).GetDataOfChild("Port"));
        // A Hashtable entry with a key but no "=" and value cannot be parsed, so reading throws
        // IOException.
        assertThrows(java.io.IOException.class, () -> new BG_THumanReadableInputStream(new StringReader("Hashtable { \"a\" }")).ReadObject());
    }

    @Test
    void version2FilterIsWrittenAgainInBothForms() throws Exception
    {
        // a filter as a version-2 writer stored it, without the escape field
        Object f = new BG_THumanReadableInputStream(new StringReader("com.ralletor.bg.core.server.gen.db.DB_TFilter"
            + " { Byte(2) \"\" \"Id\" Vector { \" = \" } Vector { 2 } null FALSE FALSE }")).ReadObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BG_TOutputStream out = new BG_TOutputStream(bytes);
        // Writing "next" after the filter checks that the reader takes exactly the filter's bytes
        // and stays in step for the following object.
        out.WriteObject(f);
        out.WriteObject("next");
        BG_TInputStream rd = new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("Id", ((DB_TFilter) rd.ReadObject()).GetColumnName());
        assertEquals("next", rd.ReadObject());

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // The same filter is written again in text form, with the same check on the object after
        // it.
        BG_THumanReadableOutputStream hr = new BG_THumanReadableOutputStream(text);
        hr.WriteObject(f);
        hr.WriteObject("next");
        BG_THumanReadableInputStream hrd = new BG_THumanReadableInputStream(new ByteArrayInputStream(text.toByteArray()));
        // Element 0 is the 2 from "Vector { 2 }" in the version-2 text.
        assertEquals(2, ((DB_TFilter) hrd.ReadObject()).GetValues().elementAt(0));
        assertEquals("next", hrd.ReadObject());
    }
}
