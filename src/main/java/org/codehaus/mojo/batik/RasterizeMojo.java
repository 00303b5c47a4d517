/*
 * Rasterizes a folder of SVG files as a Maven goal. execute reads the image and filter elements
 * straight from the execution's raw configuration into imageSettings and filterList, picks a
 * transcoder from the image type, and then convertTo walks the source folder. Each source is
 * parsed into a DOM, changed in place by every filter and then by every layer, and written to
 * destDir under its base name. imageSettings and filterList are filled only by execute, so the
 * public convert methods give the configured result only after it has run. Failures below execute
 * travel as IllegalStateException and are rewrapped as MojoExecutionException with the same
 * message.
 */
package org.codehaus.mojo.batik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.fop.svg.PDFTranscoder;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.mojo.batik.common.Filter;
import org.codehaus.mojo.batik.common.Image;
import org.codehaus.mojo.batik.common.Layer;
import org.codehaus.mojo.batik.common.Rasterizer;
import org.codehaus.plexus.configuration.PlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.svg.SVGDocument;

/**
 * Turns every SVG file of srcDir into an image in destDir, after the filters and the layers of the
 * configuration are applied on it.
 */
@Mojo(name = "rasterize", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class RasterizeMojo extends AbstractMojo implements Rasterizer {

    /**
     * Folder whose *.svg files are the sources.
     */
    @Parameter(defaultValue = "${basedir}/src/main/svg")
    private File srcDir;

    /**
     * Folder where the images are written.
     */
    @Parameter(defaultValue = "${project.build.directory}/images")
    private File destDir;

    /**
     * Output image settings; each child is read by Image.convert.
     */
    @Parameter
    private PlexusConfiguration image;

    /**
     * Filter elements; the children of each are read by Filter.convert.
     */
    @Parameter
    private PlexusConfiguration filters;

    /**
     * Layers added on every source.
     */
    @Parameter
    private Layer[] layers;

    /**
     * Flag to replace all found attribute values.
     */
    @Parameter(defaultValue = "true")
    private boolean replaceAll;

    /**
     * The execution, whose configuration holds the image and filters elements as written.
     */
    @Parameter(defaultValue = "${mojoExecution}", readonly = true)
    private MojoExecution mojoExecution;

    /**
     * The image settings read from the image element.
     */
    private final Image imageSettings = new Image();

    /**
     * The filters read from the filters element.
     */
    private final List<Filter> filterList = new ArrayList<Filter>();

    /**
     * Read the configuration, set up the transcoder for the image type and convert every source.
     * @throws MojoExecutionException when a source, a setting or the transcoding fails.
     */
    public void execute() throws MojoExecutionException {
        // Checked first, so a missing folder fails before any configuration is read or any output
        // folder is made.
        if (!srcDir.isDirectory()) {
            throw new MojoExecutionException("SVG source folder not found: " + srcDir);
        }
        // The execution's configuration is the whole configuration element, so image and filters
        // are looked up as its direct children.
        final Xpp3Dom configuration = mojoExecution.getConfiguration();
        final Xpp3Dom imageDom = configuration.getChild("image");
        if (imageDom != null) {
            // Each child element is handed to Image.convert one at a time, in document order.
            for (final Xpp3Dom child : imageDom.getChildren()) {
                imageSettings.convert(child);
            }
        }
        final Xpp3Dom filtersDom = configuration.getChild("filters");
        if (filtersDom != null) {
            // Only children named filter are read; each one becomes a fresh Filter, and the list
            // keeps their written order, which is the order they are applied in.
            for (final Xpp3Dom filterDom : filtersDom.getChildren("filter")) {
                final Filter filter = new Filter();
                for (final Xpp3Dom child : filterDom.getChildren()) {
                    filter.convert(child);
                }
                filterList.add(filter);
            }
        }
        final SVGAbstractTranscoder trans;
        // PNG is the fallback for any other type, including svg: for svg a PNGTranscoder is still
        // made, but the write step checks isSVG and serializes the DOM instead of calling it.
        if (imageSettings.isJPG()) {
            trans = new JPEGTranscoder();
        } else if (imageSettings.isTIFF()) {
            trans = new TIFFTranscoder();
        } else if (imageSettings.isPDF()) {
            trans = new PDFTranscoder();
        } else {
            trans = new PNGTranscoder();
        }
        try {
            // A bad number or colour in the image settings surfaces here as NumberFormatException,
            // before any file is written.
            initTranscoder(trans);
        } catch (final NumberFormatException e) {
            throw new MojoExecutionException("Bad number or colour in image: " + e.getMessage(), e);
        }
        destDir.mkdirs();
        // Every IllegalStateException raised for a source carries that source's path or output
        // file in its message, which is kept here; the first failure stops the run, and outputs
        // already written stay on disk.
        try {
            convertTo(trans);
        } catch (final RuntimeException e) {
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Convert every *.svg file of srcDir, named after the file without .svg.
     * @param trans the transcoder.
     */
    public void convertTo(final SVGAbstractTranscoder trans) {
        // TreeMap keeps the sources sorted by output name, so files are converted in alphabetical
        // order; for example logo.svg maps logo to its path.
        final Map<String, String> dataSources = new TreeMap<String, String>();
        for (final File file : srcDir.listFiles()) {
            final String fileName = file.getName();
            // The match is case-sensitive, so a file ending in .SVG is skipped.
            if (fileName.endsWith(".svg")) {
                dataSources.put(fileName.substring(0, fileName.length() - ".svg".length()), file.getPath());
            }
        }
        convertTo(trans, dataSources);
    }

    /**
     * Convert each source of the map, keyed by the name of its output.
     * @param trans the transcoder.
     * @param dataSources the source paths keyed by output name.
     */
    public void convertTo(final SVGAbstractTranscoder trans, final Map<String, String> dataSources) {
        for (final Map.Entry<String, String> entry : dataSources.entrySet()) {
            convert(trans, entry.getValue(), entry.getKey());
        }
    }

    /**
     * Parse the source, apply the filters and the layers, and convert it.
     * @param trans the transcoder.
     * @param source path of the SVG file.
     * @param identifier name of the output.
     */
    public void convert(final SVGAbstractTranscoder trans, final String source, final String identifier) {
        final SVGDocument doc = getSVGDocument(source);
        // Filters run before layers, so content added by a layer is never touched by a filter in
        // this call.
        addFilters(doc, source, replaceAll);
        if (layers != null) {
            for (final Layer layer : layers) {
                try {
                    // Layers are added in the order they are configured, each on the document as
                    // left by the ones before it.
                    layer.addLayer(doc);
                } catch (final IOException e) {
                    throw new IllegalStateException("Cannot add a layer on " + source + ": " + e.getMessage(), e);
                }
            }
        }
        convert(trans, doc, identifier);
    }

    /**
     * Convert a SVG document.
     * @param trans the transcoder.
     * @param doc model of the SVG document.
     * @param identifier name of the output.
     */
    public void convert(final SVGAbstractTranscoder trans, final SVGDocument doc, final String identifier) {
        convert(trans, new TranscoderInput(doc), identifier);
    }

    /**
     * Write destDir/identifier.extension: the document itself for type svg, else the transcoder's
     * output.
     * @param trans the transcoder.
     * @param input the transcoder input.
     * @param identifier name of the output.
     */
    public void convert(final SVGAbstractTranscoder trans, final TranscoderInput input, final String identifier) {
        // An existing file of the same name is overwritten.
        final File output = new File(destDir, identifier + "." + imageSettings.getExtension());
        getLog().info("Writing " + output);
        try (OutputStream out = new FileOutputStream(output)) {
            if (imageSettings.isSVG()) {
                // The writer is flushed, not closed, because the try block closes the stream;
                // without the flush the writer's buffered characters would be lost.
                final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                DOMUtilities.writeDocument(input.getDocument(), writer);
                writer.flush();
            } else {
                trans.transcode(input, new TranscoderOutput(out));
            }
        } catch (final IOException | TranscoderException e) {
            throw new IllegalStateException("Cannot write " + output + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parse a SVG file.
     * @param source path of the SVG file.
     * @return the SVG document.
     */
    public SVGDocument getSVGDocument(final String source) {
        // A new factory is made for every source.
        final SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        try {
            // The factory takes a URI, so the path is turned into a file URI first.
            return factory.createSVGDocument(new File(source).toURI().toString());
        } catch (final IOException e) {
            throw new IllegalStateException("Cannot read " + source + ": " + e.getMessage(), e);
        }
    }

    /**
     * Initialize the transcoder with the image settings.
     * @param trans the transcoder.
     */
    public void initTranscoder(final SVGAbstractTranscoder trans) {
        // Any NumberFormatException from the settings passes through to execute, which turns it
        // into a MojoExecutionException.
        imageSettings.initTranscoder(trans);
    }

    /**
     * Apply every filter on the document.
     * @param doc SVG document to filter.
     * @param source source of the document.
     * @param replaceAll flag to replace all found attribute values.
     */
    public void addFilters(final SVGDocument doc, final String source, final boolean replaceAll) {
        // Each filter works on the document as changed by the ones before it.
        for (final Filter filter : filterList) {
            filter.applyFilter(doc, source, replaceAll);
        }
    }
}
