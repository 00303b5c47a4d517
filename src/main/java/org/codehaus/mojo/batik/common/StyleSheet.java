package org.codehaus.mojo.batik.common;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Optional user and alternate style sheet locations, passed to the transcoder as hints.
 */
public class StyleSheet {
    
    private String userStyleSheetURI;
    
    private String alternateStyleSheetURI;

    /**
     * @return the userStyleSheetURI
     */
    public String getUserStyleSheetURI() {
        return userStyleSheetURI;
    }

    /**
     * @param userStyleSheetURI the userStyleSheetURI to set
     */
    public void setUserStyleSheetURI(final String userStyleSheetURI) {
        this.userStyleSheetURI = userStyleSheetURI;
    }

    /**
     * @return the alternateStyleSheetURI
     */
    public String getAlternateStyleSheetURI() {
        return alternateStyleSheetURI;
    }

    /**
     * @param alternateStyleSheetURI the alternateStyleSheetURI to set
     */
    public void setAlternateStyleSheetURI(final String alternateStyleSheetURI) {
        this.alternateStyleSheetURI = alternateStyleSheetURI;
    }
    
    /**
     * Initialize the transcoder with the style sheet URIs.
     * @param transcoder Objet to initialize.
     */
    public void initTranscoder(final SVGAbstractTranscoder transcoder) {
        // Separate try blocks mean an invalid user URI only skips that hint, and the alternate one
        // is still applied. The error is printed, not thrown.
        try {
            if (getUserStyleSheetURI() != null) {
                URI uri = toUri(getUserStyleSheetURI());
                transcoder.addTranscodingHint(ImageTranscoder.KEY_USER_STYLESHEET_URI, uri.toString());
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        try {
            if (getAlternateStyleSheetURI() != null) {
                URI uri = toUri(getAlternateStyleSheetURI());
                transcoder.addTranscodingHint(ImageTranscoder.KEY_ALTERNATE_STYLESHEET, uri.toString());
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set up the style sheet with data of Maven file configuration. 
     * @param domChild XML data of configuration.
     */
    public void convert(final Xpp3Dom domChild) {
        // This receives every child of the image configuration, so any name other than the two
        // keys is ignored.
        final String name = domChild.getName();
        final String nodeValue = domChild.getValue();
        if ("userStyleSheetURI".equals(name)) {
            this.userStyleSheetURI=nodeValue;
        }
        if ("alternateStyleSheetURI".equals(name)) {
            this.alternateStyleSheetURI=nodeValue;
        }
    }
    
    /**
     * An existing file path gives the file URI, anything else is parsed as a URI.
     */
    private URI toUri(String location) throws URISyntaxException {
        // An existing path becomes an absolute file URI; File resolves a relative path against the
        // working directory. Anything else is parsed as a URI as is and may throw
        // URISyntaxException.
        URI uri = null;
        final File file = new File(location);
        if (file.exists()) {
            uri = file.toURI();
        } else {
            uri = new URI(location);
        }
        return uri;
    }
}
