/*
 * Holds output image settings that arrive from Maven configuration as strings, and turns them into
 * Batik transcoding hints. Call convert once for each configuration child element; it stores the
 * value in the field whose name matches and also passes every child to the StyleSheet.
 * initTranscoder then adds a hint for each non-null setting, parsing sizes, quality and pixelToMM
 * as Float and the background with Color.decode. The type, which defaults to "png", drives the
 * isSVG, isPDF, isTIFF and isJPG checks and the file extension.
 */
package org.codehaus.mojo.batik.common;

import java.awt.Color;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public class Image  extends AbstractMojo {

    /**
     * Size settings stay null until configured; a null setting adds no hint. Any non-null value
     * must parse as a float, or new Float in initTranscoder throws NumberFormatException.
     */
    private String maxWidth;
    private String maxHeight;
    private String width;
    private String height;
    /**
     * Must be a string that Color.decode accepts, such as "#FFFFFF" or "0xFFFFFF", when
     * initTranscoder runs.
     */
    private String backgroundColor = null;
    /**
     * Compared case-insensitively by the is checks, but returned unchanged by getExtension, so
     * "JPG" makes isJPG true and gives the extension "JPG".
     */
    private String type = "png";
    /**
     * Read only when the type is jpg; "0.8" becomes the hint value 0.8f.
     */
    private String quality = "0.8";
    private String pixelToMM;
    /**
     * Starts non-null; after setStyleSheet(null), both convert and initTranscoder skip the
     * stylesheet step.
     */
    private StyleSheet styleSheet = new StyleSheet();

    protected String getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(final String maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(final String maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setWidth(final String width) {
        this.width = width;
    }

    public void setHeight(final String height) {
        this.height = height;
    }

    protected String getMaxHeight() {
        return maxHeight;
    }

    protected String getWidth() {
        return width;
    }

    protected String getHeight() {
        return height;
    }

    protected String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    protected String getPixelToMM() {
        return pixelToMM;
    }

    public void setPixelToMM(final String pixelToMM) {
        this.pixelToMM = pixelToMM;
    }
    
    /**
     * Set up the image object with data of Maven file configuration. 
     * @param domChild XML data of configuration.
     */
    public void convert(final Xpp3Dom domChild) {
        // The name checks are independent, and each one compares against a different literal, so a
        // child sets at most one field here. A matched child with no text sets its field to null,
        // which removes that hint again.
        final String name = domChild.getName();
        final String nodeValue = domChild.getValue();
        getLog().info("Xpp3Dom image:" + nodeValue);
        if ("backgroundColor".equals(name)) {
            setBackgroundColor(nodeValue);
        }
        if ("height".equals(name)) {
            setHeight(nodeValue);
        }
        if ("maxHeight".equals(name)) {
            setMaxHeight(nodeValue);
        }
        if ("maxWidth".equals(name)) {
            setMaxWidth(nodeValue);
        }
        if ("width".equals(name)) {
            setWidth(nodeValue);
        }
        if ("pixelToMM".equals(name)) {
            setPixelToMM(nodeValue);
        }
        if ("type".equals(name)) {
            setType(nodeValue);
        }
        if ("quality".equals(name)) {
            this.quality=nodeValue;
        }
        // Runs for every child, matched or not, so userStyleSheetURI and alternateStyleSheetURI
        // can sit among the image settings in the same configuration block.
        if (getStyleSheet() != null) {
            getStyleSheet().convert(domChild);
        }
        
    }
    
    /**
     * 'svg' or <b>'png'</b> or 'jpg' or 'pdf'.
     * @return the type
     */
    protected String getType() {
        return type;
    }

    /**
     * 'svg' or <b>'png'</b> or 'jpg' or 'pdf'.
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

    protected StyleSheet getStyleSheet() {
        return styleSheet;
    }
    
    protected String getQuality() {
        return quality;
    }
    
    public void setQuality(final String quality) {
        this.quality = quality;
    }

    public void setStyleSheet(final StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    /**
     * Initialize the transcoder with image data.
     * @param transcoder Objet to initialize.
     */
    public void initTranscoder(final SVGAbstractTranscoder transcoder) {
        // A quality hint is added only for jpg output; any other type ignores the quality setting.
        if (isJPG()) {
            transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(getQuality()));
        }
        if (getMaxWidth() != null) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_MAX_WIDTH, new Float(getMaxWidth()));
        }
        if (getMaxHeight() != null) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_MAX_HEIGHT, new Float(getMaxHeight()));
        }
        if (getWidth() != null) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, new Float(getWidth()));
        }
        if (getHeight() != null) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, new Float(getHeight()));
        }
        // Stylesheet URIs are added as hints in this method too, so one initTranscoder call
        // configures the whole transcoder.
        if (getStyleSheet() != null) {
            getStyleSheet().initTranscoder(transcoder);
        }
        if (getPixelToMM() != null) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, new Float(getPixelToMM()));
        }
        if (getBackgroundColor() != null) {
            // For example, "#FF0000" decodes to opaque red; an unparsable string throws
            // NumberFormatException, which this method does not catch, after the earlier hints are
            // already added.
            final Color colorBg = Color.decode(getBackgroundColor());
            getLog().info("getBackgroundColor()" + getBackgroundColor());
            transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, colorBg);
        }
    }
    
    /**
     * The extension of files to generate, the image type.
     * @return extension of the image.
     */
    public String getExtension() {
        return getType();
    }

    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("This goal make nothing.");
    }

    @Override
    public String toString() {
        // The background color is written both to the Maven log and to standard output before the
        // default Object text is returned.
        getLog().info("getBackgroundColor()" + getBackgroundColor());
        System.out.println("getBackgroundColor()" + getBackgroundColor());
        return super.toString();
    }

    /**
     * Provided an SVG image.
     * @return <b>true</b> if a svg image.
     */
    public boolean isSVG() {
        return "svg".equalsIgnoreCase(getType());
    }

    /**
     * Provided an PDF image.
     * @return <b>true</b> if a PDF image.
     */
    public boolean isPDF() {
        return "pdf".equalsIgnoreCase(getType());
    }

    /**
     * Provided an TIFF image.
     * @return <b>true</b> if a TIFF image.
     */
    public boolean isTIFF() {
        return "tiff".equalsIgnoreCase(getType());
    }

    /**
     * Provided an JPG image.
     * @return <b>true</b> if a JPG image.
     */
    public boolean isJPG() {
        return "jpg".equalsIgnoreCase(getType());
    }
}
