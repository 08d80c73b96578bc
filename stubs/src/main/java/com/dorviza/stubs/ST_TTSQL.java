package com.dorviza.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in for Microsoft SQL Server (ST_TMSSQLServer): splits T-SQL text into tokens
 * and statements, walks a statement's tokens, and rewrites a statement that works on table data
 * into the SQL of the Derby database that holds that data.
 */
class ST_TTSQL
{
    static final int WORD = 0;
    static final int IDENT = 1;
    static final int STRING = 2;
    static final int NUMBER = 3;
    static final int VAR = 4;
    static final int SYM = 5;

    /** Words that begin a statement when they start a line of a batch. */
    private static final String sStarts = " SELECT SET USE CREATE DROP ALTER BACKUP RESTORE INSERT UPDATE DELETE EXEC EXECUTE DECLARE DBCC RECONFIGURE "
        + "IF BEGIN COMMIT ROLLBACK SAVE GRANT CHECKPOINT PRINT ";

    /** The catalogue views, kept as tables of the schema MSSYS; the first three live in master. */
    static final String[] sViews = { "sysdatabases", "syslogins", "sysconfigures", "sysusers", "sysfiles", "sysmembers" };

    static class TToken
    {
        final int iType;
        final String iText;
        final boolean iLineStart;

        TToken(int aType, String aText, boolean aLineStart)
        {
            iType = aType;
            iText = aText;
            iLineStart = aLineStart;
        }

        boolean Is(String aWord)
        {
            return iType == WORD && iText.equalsIgnoreCase(aWord);
        }

        boolean IsSym(String aSym)
        {
            return iType == SYM && iText.equals(aSym);
        }

        boolean IsName()
        {
            return iType == WORD || iType == IDENT;
        }

        @Override
        public String toString()
        {
            return iText;
        }
    }

    static List<TToken> Tokens(String aSql) throws ST_TMSSQLEngine.TError
    {
        List<TToken> res = new ArrayList<>();
        int n = aSql.length();
        boolean line = true;
        for (int i = 0; i < n;)
        {
            char c = aSql.charAt(i);
            if (c == '\n' || c == '\r')
            {
                line = true;
                i++;
            }
            else if (Character.isWhitespace(c))
                i++;
            else if (aSql.startsWith("--", i))
            {
                while (i < n && aSql.charAt(i) != '\n')
                    i++;
            }
            else if (aSql.startsWith("/*", i))
            {
                int e = aSql.indexOf("*/", i + 2);
                i = (e < 0) ? n : e + 2;
            }
            else
            {
                int start = i;
                if ((c == 'N' || c == 'n') && i + 1 < n && aSql.charAt(i + 1) == '\'')
                {
                    i++;
                    c = '\'';
                }
                if (c == '\'' || c == '[' || c == '"')
                {
                    char close = (c == '[') ? ']' : c;
                    StringBuilder b = new StringBuilder();
                    for (i++;; i++)
                    {
                        if (i >= n)
                            throw new ST_TMSSQLEngine.TError(105, "Unclosed quotation mark after the character string '" + b + "'.");
                        char d = aSql.charAt(i);
                        if (d == close && i + 1 < n && aSql.charAt(i + 1) == close)
                        {
                            b.append(d);
                            i++;
                        }
                        else if (d == close)
                            break;
                        else
                            b.append(d);
                    }
                    i++;
                    // A double-quoted text is always an identifier here, as in SQL Server only
                    // under SET QUOTED_IDENTIFIER ON; with it OFF the server reads it as a string.
                    res.add(new TToken(c == '\'' ? STRING : IDENT, b.toString(), line));
                }
                else if (c == '@')
                {
                    i++;
                    while (i < n && (Character.isLetterOrDigit(aSql.charAt(i)) || "_@#$".indexOf(aSql.charAt(i)) >= 0))
                        i++;
                    res.add(new TToken(VAR, aSql.substring(start, i), line));
                }
                else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(aSql.charAt(i + 1))))
                {
                    while (i < n && (Character.isLetterOrDigit(aSql.charAt(i)) || aSql.charAt(i) == '.'))
                        i++;
                    res.add(new TToken(NUMBER, aSql.substring(start, i), line));
                }
                else if (Character.isLetter(c) || c == '_' || c == '#')
                {
                    while (i < n && (Character.isLetterOrDigit(aSql.charAt(i)) || "_#$@".indexOf(aSql.charAt(i)) >= 0))
                        i++;
                    res.add(new TToken(WORD, aSql.substring(start, i), line));
                }
                else
                {
                    String two = (i + 1 < n) ? aSql.substring(i, i + 2) : "";
                    // Only these pairs make one symbol, so T-SQL's !<, !> and compound assignments
                    // such as += come out as two symbols.
                    boolean pair = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=");
                    i += pair ? 2 : 1;
                    res.add(new TToken(SYM, aSql.substring(start, i), line));
                }
                line = false;
            }
        }
        return res;
    }

    /** The statements of a batch: split at ';' and before a statement word that starts a line. */
    static List<List<TToken>> Statements(String aSql) throws ST_TMSSQLEngine.TError
    {
        List<List<TToken>> res = new ArrayList<>();
        List<TToken> cur = new ArrayList<>();
        int depth = 0;
        for (TToken t : Tokens(aSql))
        {
            if (t.IsSym("("))
                depth++;
            else if (t.IsSym(")"))
                depth--;
            // SQL Server ends a statement by its grammar, not by a word at a line start: IF @x = 1
            // with SELECT 1 on the next line is one statement there but two here, and only the
            // pairs in Continues stay together.
            boolean split = depth == 0 && (t.IsSym(";")
                || (t.iLineStart && t.iType == WORD && sStarts.contains(" " + t.iText.toUpperCase(Locale.ROOT) + " ") && !Continues(cur, t)));
            if (split && !cur.isEmpty())
            {
                res.add(cur);
                cur = new ArrayList<>();
            }
            if (!t.IsSym(";"))
                cur.add(t);
        }
        if (!cur.isEmpty())
            res.add(cur);
        return res;
    }

    /** True when aWord on a new line goes on the statement begun (UPDATE ... SET, INSERT ... SELECT). */
    private static boolean Continues(List<TToken> aCur, TToken aWord)
    {
        TToken first = aCur.isEmpty() ? null : aCur.get(0);
        return first != null && ((aWord.Is("SET") && (first.Is("UPDATE") || first.Is("ALTER")))
            || ((aWord.Is("SELECT") || aWord.Is("EXEC") || aWord.Is("EXECUTE")) && (first.Is("INSERT") || first.Is("CREATE"))));
    }

    /** Walks the tokens of one statement. */
    static class TCursor
    {
        final List<TToken> iTokens;
        int iPos;

        TCursor(List<TToken> aTokens)
        {
            iTokens = aTokens;
        }

        boolean AtEnd()
        {
            return iPos >= iTokens.size();
        }

        TToken Peek(int aAhead)
        {
            return (iPos + aAhead < iTokens.size()) ? iTokens.get(iPos + aAhead) : null;
        }

        boolean Is(String aWord)
        {
            return !AtEnd() && iTokens.get(iPos).Is(aWord);
        }

        boolean IsSym(String aSym)
        {
            return !AtEnd() && iTokens.get(iPos).IsSym(aSym);
        }

        boolean Accept(String aWord)
        {
            if (!Is(aWord))
                return false;
            iPos++;
            return true;
        }

        boolean AcceptSym(String aSym)
        {
            if (!IsSym(aSym))
                return false;
            iPos++;
            return true;
        }

        void Expect(String aWord) throws ST_TMSSQLEngine.TError
        {
            if (!Accept(aWord))
                throw Syntax();
        }

        void ExpectSym(String aSym) throws ST_TMSSQLEngine.TError
        {
            if (!AcceptSym(aSym))
                throw Syntax();
        }

        TToken Next() throws ST_TMSSQLEngine.TError
        {
            if (AtEnd())
                throw Syntax();
            return iTokens.get(iPos++);
        }

        /** A name, possibly qualified (db.owner.name); gives its last part. */
        String Name() throws ST_TMSSQLEngine.TError
        {
            TToken t = Next();
            if (!t.IsName())
                throw Syntax(t);
            String name = t.iText;
            while (IsSym(".") && Peek(1) != null && (Peek(1).IsName() || Peek(1).IsSym(".")))
            {
                iPos++;
                if (Peek(0).IsName())
                    name = Next().iText;
            }
            return name;
        }

        ST_TMSSQLEngine.TError Syntax()
        {
            return Syntax(AtEnd() ? (iTokens.isEmpty() ? null : iTokens.get(iTokens.size() - 1)) : iTokens.get(iPos));
        }

        static ST_TMSSQLEngine.TError Syntax(TToken aNear)
        {
            return new ST_TMSSQLEngine.TError(102, "Incorrect syntax near '" + (aNear == null ? "" : aNear.iText) + "'.");
        }
    }

    /** A statement rewritten for Derby: its SQL, the variables to bind in order, and where it runs. */
    static class TDerby
    {
        final StringBuilder iSql = new StringBuilder();
        final List<String> iParams = new ArrayList<>();
        /** The database a three-part name or a catalogue view names; null for the current one. */
        String iDatabase;
        boolean iTemp;
    }

    static TDerby Derby(List<TToken> aTokens) throws ST_TMSSQLEngine.TError
    {
        TDerby d = new TDerby();
        boolean create = aTokens.size() > 1 && aTokens.get(0).Is("CREATE") && aTokens.get(1).Is("TABLE");
        Rewrite(aTokens, 0, aTokens.size(), d, create);
        return d;
    }

    private static void Rewrite(List<TToken> aT, int aFrom, int aTo, TDerby aD, boolean aCreate) throws ST_TMSSQLEngine.TError
    {
        StringBuilder s = aD.iSql;
        int depth = 0;
        for (int i = aFrom; i < aTo; i++)
        {
            TToken t = aT.get(i);
            if (t.Is("INSERT") && i + 1 < aTo && !aT.get(i + 1).Is("INTO"))
                s.append("INSERT INTO ");
            else if ((t.Is("CONVERT") || t.Is("CAST")) && i + 1 < aTo && aT.get(i + 1).IsSym("("))
            {
                int close = Close(aT, i + 1);
                int split = i + 2;
                while (split < close && !(Top(aT, i + 1, split) && (aT.get(split).IsSym(",") || aT.get(split).Is("AS"))))
                    split++;
                if (split >= close)
                    throw TCursor.Syntax(t);
                s.append("CAST (");
                if (t.Is("CAST"))
                {
                    Rewrite(aT, i + 2, split, aD, false);
                    s.append(" AS ").append(Type(aT, split + 1));
                }
                else
                {
                    int end = split + 1;
                    while (end < close && !(Top(aT, i + 1, end) && aT.get(end).IsSym(",")))
                        end++;
                    // Only the expression is rewritten; a third CONVERT argument, the style SQL
                    // Server uses to format dates and numbers, is skipped.
                    Rewrite(aT, split + 1, end, aD, false);
                    s.append(" AS ").append(Type(aT, i + 2));
                }
                s.append(") ");
                i = close;
            }
            else if (t.IsName())
            {
                int start = i;
                List<String> parts = new ArrayList<>();
                List<Boolean> quoted = new ArrayList<>();
                parts.add(t.iText);
                quoted.add(t.iType == IDENT);
                while (i + 2 < aTo && aT.get(i + 1).IsSym(".") && aT.get(i + 2).IsName())
                {
                    i += 2;
                    parts.add(aT.get(i).iText);
                    quoted.add(aT.get(i).iType == IDENT);
                }
                String last = parts.get(parts.size() - 1);
                // The server part of a four-part name is dropped, whereas SQL Server sends a
                // statement with such a name to that linked server.
                if (parts.size() >= 3)
                    aD.iDatabase = parts.get(parts.size() - 3);
                int view = -1;
                for (int v = 0; v < sViews.length; v++)
                    if (sViews[v].equalsIgnoreCase(last) && (parts.size() == 1 || parts.get(parts.size() - 2).equalsIgnoreCase("dbo")
                        || parts.get(parts.size() - 2).equalsIgnoreCase("sys")))
                        view = v;
                if (view >= 0)
                {
                    s.append("MSSYS.").append(last.toUpperCase(Locale.ROOT)).append(' ');
                    if (view < 3)
                        aD.iDatabase = "master";
                }
                else if (last.startsWith("#"))
                {
                    aD.iTemp = true;
                    s.append(Quote(last)).append(' ');
                }
                else
                {
                    for (int p = Math.max(0, parts.size() - 2); p < parts.size(); p++)
                        s.append(p > Math.max(0, parts.size() - 2) ? "." : "").append(quoted.get(p) ? Quote(parts.get(p)) : parts.get(p));
                    s.append(' ');
                    // a column's type in CREATE TABLE follows its name
                    if (aCreate && depth == 1 && start > 0 && (aT.get(start - 1).IsSym("(") || aT.get(start - 1).IsSym(","))
                        && i + 1 < aTo && aT.get(i + 1).iType == WORD)
                    {
                        s.append(Type(aT, i + 1)).append(' ');
                        i = TypeEnd(aT, i + 1) - 1;
                    }
                }
            }
            else if (t.iType == STRING)
                s.append('\'').append(t.iText.replace("'", "''")).append("' ");
            else if (t.iType == VAR)
            {
                s.append("? ");
                aD.iParams.add(t.iText);
            }
            else
            {
                if (t.IsSym("("))
                    depth++;
                else if (t.IsSym(")"))
                    depth--;
                s.append(t.iText).append(' ');
            }
        }
    }

    private static String Quote(String aName)
    {
        return '"' + aName.toUpperCase(Locale.ROOT).replace("\"", "\"\"") + '"';
    }

    /** Index of the ')' that closes the '(' at aOpen. */
    static int Close(List<TToken> aT, int aOpen) throws ST_TMSSQLEngine.TError
    {
        int depth = 0;
        for (int i = aOpen; i < aT.size(); i++)
        {
            if (aT.get(i).IsSym("("))
                depth++;
            else if (aT.get(i).IsSym(")") && --depth == 0)
                return i;
        }
        throw TCursor.Syntax(aT.get(aT.size() - 1));
    }

    /** True when aAt lies directly inside the parentheses opened at aOpen. */
    private static boolean Top(List<TToken> aT, int aOpen, int aAt)
    {
        int depth = 0;
        for (int i = aOpen + 1; i < aAt; i++)
        {
            if (aT.get(i).IsSym("("))
                depth++;
            else if (aT.get(i).IsSym(")"))
                depth--;
        }
        return depth == 0;
    }

    private static int TypeEnd(List<TToken> aT, int aAt) throws ST_TMSSQLEngine.TError
    {
        return (aAt + 1 < aT.size() && aT.get(aAt + 1).IsSym("(")) ? Close(aT, aAt + 1) + 1 : aAt + 1;
    }

    /** The Derby type for the T-SQL type whose name is at aAt (with its length, if any). */
    static String Type(List<TToken> aT, int aAt) throws ST_TMSSQLEngine.TError
    {
        String name = aT.get(aAt).iText.toLowerCase(Locale.ROOT);
        int end = TypeEnd(aT, aAt);
        StringBuilder args = new StringBuilder();
        for (int i = aAt + 1; i < end; i++)
            args.append(aT.get(i).iText);
        String len = args.toString();
        // Derby's VARCHAR holds at most 32672 characters, so a (max) column keeps far less than
        // SQL Server's up to 2 GB.
        if (len.equalsIgnoreCase("(max)"))
            len = "(32672)";
        switch (name)
        {
            case "nvarchar":
            case "varchar":
            case "sysname":
                // A length left out is 30 here everywhere; SQL Server gives 30 only in CAST and
                // CONVERT and 1 in a column or variable declaration.
                return "VARCHAR" + (len.isEmpty() ? (name.equals("sysname") ? "(128)" : "(30)") : len);
            case "nchar":
            case "char":
                return "CHAR" + (len.isEmpty() ? "(1)" : len);
            case "sql_variant":
                return "VARCHAR(8000)";
            case "datetime":
            case "datetime2":
            case "smalldatetime":
                return "TIMESTAMP";
            case "bit":
                return "BOOLEAN";
            case "tinyint":
                // SMALLINT takes negatives and values above 255, so tinyint's range of 0 to 255 is
                // not kept.
                return "SMALLINT";
            case "ntext":
            case "text":
                return "CLOB";
            case "money":
                return "DECIMAL(19,4)";
            case "uniqueidentifier":
                return "CHAR(36)";
            default:
                return name.toUpperCase(Locale.ROOT) + len;
        }
    }
}
