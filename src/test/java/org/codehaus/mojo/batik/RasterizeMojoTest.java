/*
 * Tests the rasterize goal end to end by building the execution configuration from an XML string,
 * setting the goal's private fields by reflection, running execute and reading the written files
 * back. setUp makes a fresh source folder per test, the svg and layer helpers write inputs, run
 * drives the goal, and png and text read its outputs.
 */
package org.codehaus.mojo.batik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.codehaus.mojo.batik.common.Layer;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the rasterize goal as Maven configures it, on small SVG files, and reads its outputs back.
 */
public class RasterizeMojoTest {

    /**
     * Holds the sources and the outputs of each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reassigned by the failure test to point at a missing folder.
     */
    private File srcDir;

    /**
     * Not created in setUp; execute makes it.
     */
    private File destDir;

    /**
     * Makes the source folder.
     * @throws IOException when the folder can't be made.
     */
    @Before
    public void setUp() throws IOException {
        srcDir = tmp.newFolder("svg");
        destDir = new File(tmp.getRoot(), "images");
    }

    @Test
    public void rasterizesEachSourceAtItsSize() throws Exception {
        svg("a", 20, 10, "");
        svg("b", 30, 40, "");
        // An empty configuration gives PNG output at each source's own width and height.
        run("", true);
        assertEquals(20, png("a").getWidth());
        assertEquals(40, png("b").getHeight());
    }

    @Test
    public void writesEachOutputType() throws Exception {
        svg("a", 20, 10, "<rect width='5' height='5'/>");
        final Map<String, byte[]> magic = new HashMap<String, byte[]>();
        magic.put("jpg", new byte[] {(byte) 0xFF, (byte) 0xD8});
        magic.put("tiff", "MM".getBytes(StandardCharsets.US_ASCII));
        magic.put("pdf", "%PDF".getBytes(StandardCharsets.US_ASCII));
        magic.put("svg", "<svg".getBytes(StandardCharsets.US_ASCII));
        // Each type writes its own a.<type> file, so the order of the map does not matter; only
        // the first bytes of each file are compared with the expected prefix.
        for (final Map.Entry<String, byte[]> type : magic.entrySet()) {
            run("<image><type>" + type.getKey() + "</type></image>", true);
            final byte[] bytes = Files.readAllBytes(new File(destDir, "a." + type.getKey()).toPath());
            assertArrayEquals(type.getKey(), type.getValue(), Arrays.copyOf(bytes, type.getValue().length));
        }
    }

    @Test
    public void imageSettingsSizeAndFillTheImage() throws Exception {
        svg("a", 20, 10, "");
        // A width of 40 on a 20 by 10 source keeps the aspect ratio and gives a height of 20; the
        // source has no content, so pixel (5, 5) shows the background, and the mask drops the
        // alpha byte.
        run("<image><width>40</width><backgroundColor>#0000FF</backgroundColor></image>", true);
        assertEquals(20, png("a").getHeight());
        assertEquals(0x0000FF, png("a").getRGB(5, 5) & 0xFFFFFF);
        // A maxHeight of 5 halves the 20 by 10 source, so the expected width is 10.
        run("<image><maxHeight>5</maxHeight></image>", true);
        assertEquals(10, png("a").getWidth());
    }

    @Test
    public void userStyleSheetColoursWhatTheSvgLeavesToCss() throws Exception {
        final File css = tmp.newFile("user.css");
        Files.write(css.toPath(), ".c { fill: #00FF00; }".getBytes(StandardCharsets.UTF_8));
        svg("a", 20, 10, "<rect class='c' width='20' height='10'/>");
        run("<image><userStyleSheetURI>" + css + "</userStyleSheetURI></image>", true);
        assertEquals(0x00FF00, png("a").getRGB(5, 5) & 0xFFFFFF);
        // Deleted so the next read can only see a file written by the second run.
        new File(destDir, "a.png").delete();
        // The run is expected to succeed with an unusable URI; the class rule is then not applied
        // and the rectangle keeps its default black fill.
        run("<image><userStyleSheetURI>no such:%%</userStyleSheetURI></image>", true);
        assertEquals(0x000000, png("a").getRGB(5, 5) & 0xFFFFFF);
        // The source is rewritten with a stylesheet instruction titled alt that is marked
        // alternate, so the colour appears only when that title is chosen.
        Files.write(new File(srcDir, "a.svg").toPath(), ("<?xml-stylesheet href='" + css.toURI() + "' type='text/css' title='alt' alternate='yes'?>"
                + "<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10'><rect class='c' width='20' height='10'/></svg>").getBytes(StandardCharsets.UTF_8));
        run("<image><alternateStyleSheetURI>alt</alternateStyleSheetURI></image>", true);
        assertEquals(0x00FF00, png("a").getRGB(5, 5) & 0xFFFFFF);
    }

    @Test
    public void findReplaceChangesEveryOrFirstOccurrenceInEachAttribute() throws Exception {
        svg("a", 20, 10, "<rect id='x x' class='x'/>");
        final String filters = "<image><type>svg</type></image>"
                + "<filters><filter><find>x</find><replace>y</replace></filter></filters>";
        // With replaceAll both matches in id change; with false only the first one does, while
        // class, having one match, changes either way.
        run(filters, true);
        assertTrue(text("a"), text("a").contains("id=\"y y\"") && text("a").contains("class=\"y\""));
        run(filters, false);
        assertTrue(text("a"), text("a").contains("id=\"y x\"") && text("a").contains("class=\"y\""));
    }

    @Test
    public void tagFilterSetsAttributesOnOuterMatchesAlone() throws Exception {
        svg("a", 20, 10, "<g id='m'><g id='m'/></g><g id='n'/><rect id='m'/>");
        // Only g elements whose id is m are targets; the test expects the fill on the outer one
        // alone, not on the nested g, the g with id n or the rect.
        run("<image><type>svg</type></image><filters><filter><tag>g</tag><attribute>id</attribute>"
                + "<value>m</value><attributes><fill>red</fill></attributes></filter></filters>", true);
        // Splitting with limit -1 keeps trailing empty parts, so the count of parts minus one is
        // the number of occurrences.
        assertEquals(text("a"), 1, text("a").split("fill=\"red\"", -1).length - 1);
        assertTrue(text("a"), text("a").contains("<g fill=\"red\" id=\"m\"><g id=\"m\"/>"));
    }

    @Test
    public void layersGoBeneathOrOnTopWithTheirAttributes() throws Exception {
        svg("a", 20, 10, "<rect id='source'/>");
        final File layerFile = new File(tmp.getRoot(), "layer.svg");
        Files.write(layerFile.toPath(), "<svg xmlns='http://www.w3.org/2000/svg'><rect/></svg>".getBytes(StandardCharsets.UTF_8));
        run("<image><type>svg</type></image>", true, layer(layerFile.getPath(), true, "id", "under"),
                layer(layerFile.getPath(), false, "id", "over"), layer(null, false, "opacity", "0.5"));
        final String text = text("a");
        // (?s) lets .* cross line breaks; the pattern checks that the attribute-only layer sets
        // opacity on the root, and that the beneath layer comes before the source content and the
        // top layer after it.
        assertTrue(text, text.matches("(?s)<svg [^>]*opacity=\"0.5\".*id=\"under\".*id=\"source\".*id=\"over\".*"));
    }

    @Test
    public void failuresNameTheirCause() throws Exception {
        svg("a", 20, 10, "");
        assertFails("<image><backgroundColor>blue</backgroundColor></image>", "blue");
        // The truncated b.svg fails to parse after a.svg has been converted, and the error must
        // name the file.
        Files.write(new File(srcDir, "b.svg").toPath(), "<svg".getBytes(StandardCharsets.UTF_8));
        assertFails("", "b.svg");
        // The missing folder must fail with its name, through the check at the start of execute.
        srcDir = new File(tmp.getRoot(), "none");
        assertFails("", "none");
    }

    /**
     * Passes only if execute throws MojoExecutionException with cause in its message.
     */
    private void assertFails(final String configuration, final String cause) throws Exception {
        try {
            run(configuration, true);
            fail("no failure for " + cause);
        } catch (final MojoExecutionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(cause));
        }
    }

    private void svg(final String name, final int width, final int height, final String body) throws IOException {
        final String text = "<svg xmlns='http://www.w3.org/2000/svg' width='" + width + "' height='" + height + "'>" + body + "</svg>";
        Files.write(new File(srcDir, name + ".svg").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Layer's fields are set by reflection, as Maven would inject them; attributes holds a single
     * name and value.
     */
    private Layer layer(final String source, final boolean behind, final String name, final String value) throws Exception {
        final Layer layer = new Layer();
        set(layer, Layer.class, "source", source);
        set(layer, Layer.class, "behind", behind);
        set(layer, Layer.class, "attributes", Collections.singletonMap(name, value));
        return layer;
    }

    private void run(final String configuration, final boolean replaceAll, final Layer... layers) throws Exception {
        // The configuration string is wrapped in a configuration root, since execute looks up
        // image and filters as children of that root.
        final MojoExecution execution = new MojoExecution(new MojoDescriptor());
        execution.setConfiguration(Xpp3DomBuilder.build(new StringReader("<configuration>" + configuration + "</configuration>")));
        // A new goal object per run, so filters and image settings from an earlier run are not
        // carried over.
        final RasterizeMojo mojo = new RasterizeMojo();
        set(mojo, RasterizeMojo.class, "srcDir", srcDir);
        set(mojo, RasterizeMojo.class, "destDir", destDir);
        set(mojo, RasterizeMojo.class, "layers", layers);
        set(mojo, RasterizeMojo.class, "replaceAll", replaceAll);
        set(mojo, RasterizeMojo.class, "mojoExecution", execution);
        mojo.execute();
    }

    /**
     * getDeclaredField finds only fields declared on the given class, which is why the class is
     * passed in; setAccessible allows writing private fields.
     */
    private static void set(final Object target, final Class<?> type, final String name, final Object value) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private BufferedImage png(final String name) throws IOException {
        return ImageIO.read(new File(destDir, name + ".png"));
    }

    private String text(final String name) throws IOException {
        return new String(Files.readAllBytes(new File(destDir, name + ".svg").toPath()), StandardCharsets.UTF_8);
    }
}
