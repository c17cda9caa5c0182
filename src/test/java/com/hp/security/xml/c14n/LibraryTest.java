/*
 * Checks three things. The algorithm registry maps each algorithm to and from its URI and code.
 * Version.main prints the expected line. With the debug property set, producing a value prints a
 * hex dump of the canonical bytes. Standard output is captured by swapping System.out for a
 * buffer.
 */
package com.hp.security.xml.c14n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Algorithm lookup, the version command and the debug dump.
 */
public class LibraryTest {

    @Test
    public void algorithmLookup() {
        int count = 0;
        // Each algorithm must be found again both by its URI string and by its code, and three
        // must be listed.
        for (Enumeration all = C14nAlgorithm.elements(); all.hasMoreElements(); count++) {
            C14nAlgorithm alg = (C14nAlgorithm) all.nextElement();
            assertEquals(alg, C14nAlgorithm.item(alg.toString()));
            assertEquals(alg, C14nAlgorithm.item(alg.getCode()));
        }
        assertEquals(3, count);
        assertEquals(C14nAlgorithm.EXCL_C14N, C14nAlgorithm.item("http://www.w3.org/2001/10/xml-exc-c14n#"));
        try {
            // With three algorithms, 3 is one past the last index, as the fail message says.
            C14nAlgorithm.item(3);
            fail("an index past the end was taken");
        } catch (IllegalArgumentException expected) {
        }
        try {
            C14nAlgorithm.item("http://www.w3.org/TR/xml-exc-c14n#WithComments");
            fail("an unknown URI was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void versionCommand() {
        // The captured output must equal this string exactly, so no line break may follow it.
        assertEquals("com.hp.security.xml.c14n.Version:0.6.1", printed(new Runnable() {
            public void run() {
                Version.main(new String[0]);
            }
        }));
    }

    /** -Ddebug is read when Canonicalizer is loaded, so a loader of its own loads it with it set */
    @Test
    public void debugDumpsTheResult() throws Exception {
        final Node doc = Example.parse(Example.XML);
        String old = System.setProperty("debug", "");
        // The null parent leaves only the bootstrap loader above this one, so Canonicalizer is
        // loaded again and reads the property. The three locations let it find its own classes,
        // the parser and XPath.
        URLClassLoader loader = new URLClassLoader(new URL[] {
            Canonicalizer.class.getProtectionDomain().getCodeSource().getLocation(),
            org.apache.xerces.framework.Version.class.getProtectionDomain().getCodeSource().getLocation(),
            org.apache.xalan.processor.XSLProcessorVersion.class.getProtectionDomain().getCodeSource().getLocation()},
            null);
        try {
            final Class canonicalizer = loader.loadClass(Canonicalizer.class.getName());
            final Class algorithm = loader.loadClass(C14nAlgorithm.class.getName());
            String dump = printed(new Runnable() {
                public void run() {
                    try {
                        // The reloaded classes are distinct from the compiled ones, so they are
                        // reached by reflection. Node.class still matches because both loaders get
                        // it from the bootstrap loader.
                        Object canon = canonicalizer.getConstructor(new Class[] {Node.class, algorithm})
                            .newInstance(new Object[] {doc, algorithm.getField("WITHOUT_COMMENTS").get(null)});
                        canonicalizer.getMethod("getValue", new Class[0]).invoke(canon, new Object[0]);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            // The first 16 output bytes are "<?pi some data?>". The first row shows offset 0,
            // those bytes in hex and the same text.
            assertTrue(dump, dump.startsWith("00000000  3c 3f 70 69 20 73 6f 6d 65 20 64 61 74 61 3f 3e  |<?pi some data?>|"));
            // The second row begins with the newline, printed as '.', then the first 15 characters
            // of the doc start tag.
            assertTrue(dump, dump.contains("|.<doc xmlns=\"htt|"));
        } finally {
            // setProperty returned null when debug was unset, and a null value cannot be set back,
            // so it is cleared.
            if (old == null) {
                System.clearProperty("debug");
            } else {
                System.setProperty("debug", old);
            }
        }
    }

    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println into the buffer, and the finally block restores System.out
        // even when the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
