package com.hp.security.xml.c14n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Class representing the writer that generates the result of the
 * canonicalization. It can be constructed by specifying a
 * <code>DocumentLocator</code> and methods are provided to indicate
 * the different events.
 */
public final class CanonWriter
{
    // Constants for the different events
    private static final String START_PI      = "<?";
    private static final String END_PI        = "?>";
    private static final String START_COMMENT = "<!--";
    private static final String END_COMMENT   = "-->";
    private static final String START_START_ELT = "<";
    private static final String START_END_ELT = "</";
    private static final String END_ELT       = ">";
    /**
     * The leading space separates the declaration from what precedes it. Each namespace string
     * must supply the rest, such as ':p="uri"' or '="uri"' as built by SAXNSStack.
     */
    private static final String XMLNS         = " xmlns";
    private static final char   LF            = '\n';
    private static final char   SPACE         = ' ';

    // The buffer receiving the UTF-8 output
    private final ByteArrayOutputStream m_baos = new ByteArrayOutputStream();
    /**
     * All output is encoded as UTF-8 into m_baos, but it is only guaranteed to reach the buffer
     * after a flush.
     */
    private final Writer m_wr;
    // The document locator provided by the parser
    private final DocumentLocator m_locator;
    
    /**
     * Constructor taking the DocumentLocator from the call to
     * startDocument
     */
    public CanonWriter(DocumentLocator locator)
    {
        m_locator = locator;
        try
        {
            // Every Java platform must support UTF-8, so this catch is not expected to run.
            m_wr = new OutputStreamWriter(m_baos,"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * This method writes the canonicalized form of a processing
     * instruction event to the underlying output.
     *
     * @param target the target of the processing instruction.
     */
    public void writePI(String target)
    {
        try
        {
            // PIs, comments and end tags go through writeStart and writeEnd so that nodes at root
            // level get their separating line feed.
            writeStart(START_PI);
            m_wr.write(target);
            writeEnd(END_PI);
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked with only its message, so the original stack
            // trace is lost.
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * This method writes the canonicalized form of a processing
     * instruction event to the underlying output.
     *
     * @param target the target of the processing instruction.
     * @param data the data of the processing instruction.
     */
    public void writePI(String target, String data)
    {
        try
        {
            writeStart(START_PI);
            m_wr.write(target);
            // A single space separates target and data. The one-argument overload writes no space.
            m_wr.write(SPACE);
            m_wr.write(data);
            writeEnd(END_PI);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * This method writes the canonicalized form of a comment event
     * to the underlying output.
     *
     * @param chars the comment characters.
     * @param start the start int position.
     * @param length the length.
     */
    public void writeComment(char[] chars, int start, int length)
    {
        try
        {
            writeStart(START_COMMENT);
            // Comment text is written without any escaping.
            m_wr.write(chars, start, length);
            writeEnd(END_COMMENT);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * This method writes the canonicalized form of a character data 
     * event to the underlying output.
     *
     * @param chars the array of characters.
     * @param start the start int position.
     * @param end the end int position.
     */
    public void writeCDATA(char[] chars, int start, int end)
    {
        try
        {
            // index lands on the escaped character, which the increment skips
            for(int index = start;
                index < end; index++)
            {
                // end is an exclusive index, not a length. Example: for "a<b" with start 0 and end
                // 3, "a" is written, then "&lt;". index is set to 1 and the loop increment moves
                // it to 2. Then "b" is written and index passes end.
                int sindex = findUnescaped(chars, index, end);
                if (sindex == -1)
                {
                    // No escapable characters remain, so write the rest and move index to end so
                    // the loop stops.
                    int length = end - index;
                    m_wr.write(chars, index, length);
                    index = index + length;
                }
                else
                {
                    int length = sindex - index;
                    char unescaped = chars[sindex];
                    m_wr.write(chars, index, length);
                    // These cases must list the same characters that findUnescaped stops at. Any
                    // other character here reaches default and throws.
                    switch (unescaped)
                        {
                        case '&' : 
                            m_wr.write("&amp;"); break;
                        case '<' : 
                            m_wr.write("&lt;"); break;
                        case '>' : 
                            m_wr.write("&gt;"); break;
                        case '\r' :
                            m_wr.write("&#xD;"); break;
                        default:
                            throw new RuntimeException(""+unescaped+" is not a escapable" +
                                                        " caheracter");
                        }
                    index = index + length;
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * This method writes the canonicalized form of a start element
     * event to the underlying output.
     *
     * @param name the element type name.
     */
    public void writeStartElement(String name,
                                  Iterator nsDecls,
                                  Iterator attrs,
                                  Iterator otherAttrs)
    {
        try
        {
            // Start tags bypass writeStart, so no root-level line feed is added here. Namespace
            // declarations, then attrs, then otherAttrs are written in the order their iterators
            // yield them; nothing is sorted here.
            m_wr.write(START_START_ELT);
            m_wr.write(name);
            while (nsDecls.hasNext())
                {
                    m_wr.write(XMLNS);
                    m_wr.write((String)nsDecls.next());
                }
            while (attrs.hasNext())
            {
                m_wr.write(SPACE);
                m_wr.write((String)attrs.next());
            }
            while (otherAttrs.hasNext())
            {
                m_wr.write(SPACE);
                m_wr.write((String)otherAttrs.next());
            }
            m_wr.write(END_ELT);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Overload for elements that have no namespace declarations to emit.
     */
    public void writeStartElement(String name,
                                  Iterator attrs)
    {
        try
        {
            m_wr.write(START_START_ELT);
            m_wr.write(name);
            while (attrs.hasNext())
            {
                m_wr.write(SPACE);
                m_wr.write((String)attrs.next());
            }
            m_wr.write(END_ELT);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * This method writes the canonicalized form of a end element
     * event to the underlying output.
     *
     * @param name the element type name.
     */
    public void writeEndElement(String name)
    {
        try
        {
            writeStart(START_END_ELT);
            m_wr.write(name);
            writeEnd(END_ELT);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Return a ByteArray representation of the result of the
     * canonicalization.
     */
    public byte[] toByteArray()
    {
        try
        {
            // OutputStreamWriter buffers internally, so without this flush trailing characters
            // could be missing. Safe to call repeatedly; each call returns everything written so
            // far.
            m_wr.flush(); // Make sure everything is output
            return m_baos.toByteArray();
        }
        catch(IOException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    // Locate the next character to escape.
    private static int findUnescaped(char[] chars,
                                     int start, int end)
    {
        // Returns the index of the first '&', '<', '>' or CR in [start, end), or -1. Double quotes
        // are left as they are in text.
        for(int index = start;
            index < end; index++)
            {
                switch (chars[index])
                    {
                    case '&' : 
                        return index;
                    case '<' : 
                        return index;
                    case '>' : 
                        return index;
                    case '\r' :
                        return index;
                    }
            }
        return -1;
    }

    /**
     * This method canonicalizes a <code>String</code> according to the
     * Canonicalization recommendation.
     * @param input the input <code>String</code>.
     * @return <code>String</code> the result of the transformation.
     */
    public static String canonAttributeValue(String input)
    {
        // Null input throws NullPointerException. Example: a"b<c becomes a&quot;b&lt;c. Tab, LF
        // and CR become character references, but '>' is not escaped in attribute values.
        StringBuffer output = new StringBuffer(input.length());
         
        for (int i = 0; i < input.length(); i++)
        {
            char c = input.charAt(i);		
            if (c == '&')           
                output.append("&amp;");
            else
                if (c == '<')           
                    output.append("&lt;");
                else
                    if (c == '"') 
                        output.append("&quot;");
                    else
                        if (c == '\t')
                            output.append("&#x9;");
                        else
                            if (c == '\n')
                                output.append("&#xA;");
                            else
                                if (c == '\r')
                                    output.append("&#xD;");
                                else 
                                    output.append(c);
        }           
        return output.toString();
    }

    /**
     * Builds name="value" with only the value escaped; the name is written as given.
     */
    public static String canonicalizedAttribute(String name, 
                                                String value)
    {
        return new StringBuffer()
            .append(name)
            .append("=\"")
            .append(canonAttributeValue(value))
            .append("\"")
            .toString();
    }

    /**
     * At root level, the line feed goes before the markup only when lesserThanRoot() is false.
     */
    private void writeStart(String what) throws IOException
    {
        if(m_locator.isRootLevel())
        {
            if( ! m_locator.lesserThanRoot())
            {
                m_wr.write(LF);
            }
        }
        m_wr.write(what);
    }

    /**
     * At root level, the line feed goes after the markup only when lesserThanRoot() is true, so
     * one node never gets both.
     */
    private void writeEnd(String what) throws IOException
    {
        m_wr.write(what);
        if(m_locator.isRootLevel())
        {
            if(m_locator.lesserThanRoot())
            {
                m_wr.write(LF);
            }
        }
    }
}
