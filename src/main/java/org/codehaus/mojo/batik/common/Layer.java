package org.codehaus.mojo.batik.common;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMSVGElement;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * One SVG layer to merge into a document, or, without a source, a set of attributes for the
 * document's root element.
 */
public class Layer  extends AbstractMojo {
    /**
     * Path to load svg image and to add on in the immediate surrounding image.
     */
    private String source;

    /**
     * Insert as a layer before other elements or after in the immediate surrounding image.
     */
    private boolean behind = false;

    /**
     * Attribute names and values to set on the layer svg element.
     */
    private Map<String, String> attributes;
    
    /**
     * @return the source
     */
    protected String getSource() {
        return source;
    }

    /**
     * @return the behind
     */
    protected boolean isBehind() {
        return behind;
    }

    /**
     * @return the attributes
     */
    protected Map<String, String> getAttributes() {
        return attributes;
    }
    
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("This goal make nothing.");
    }
    
    /**
     * Add the layer on a SVG document.
     * @param doc Svg Document.
     * @throws IOException error loading file.
     */
    public void addLayer(final SVGDocument doc) throws IOException {
        // With a source, the file is loaded and inserted first, then the attributes go on the
        // inserted copy. Without one, they go on the existing root.
        final String sourcePath = getSource();
        if (sourcePath != null) {
            final Node node = addSvgDocument(doc, sourcePath, isBehind());
            // A null result, when there is no document, or any other node type gets no attributes.
            if (node instanceof SVGOMSVGElement) {
                applyLayerAttribute(node);
            }
        } else {
            final Node node = doc.getRootElement();
            applyLayerAttribute(node);
        }
    }
    
    /**
     * Apply the layer parameter for the layer node.
     * @param node layer node to apply filter.
     */
    protected void applyLayerAttribute(final Node node) {
        // The node must be an SVGOMSVGElement, or the cast throws ClassCastException.
        final SVGOMSVGElement svgElement = (SVGOMSVGElement) node;
        final Map<String, String> attributes = getAttributes();
        if (attributes != null) {
            for (final String key : attributes.keySet()) {
                svgElement.setAttribute(key, attributes.get(key));
            }
        }
    }
    
    /**
     * Add a svg image on another svg Document.
     * @param svgDocument base svg document.
     * @param uri URI of the Image to add.
     * @param background true to add on background.
     * @return the element as layer.
     * @throws IOException loading a svg image on file.
     */
    public Node addSvgDocument(final SVGDocument svgDocument, final String uri, final boolean background) throws IOException {
        final SVGDocument newDoc;
        Node layerNode = null;
        
        // A null document returns null without reading the file.
        if (svgDocument != null) {
            final String parser = XMLResourceDescriptor.getXMLParserClassName();
            final SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            newDoc = factory.createSVGDocument(new File(uri).toURL().toString());
            final SVGSVGElement newElementSvg = newDoc.getRootElement();
            final Element svgRoot = svgDocument.getDocumentElement();
            final Node node = newElementSvg.cloneNode(true);
            // The copy is imported into the target document, because a node cannot be inserted
            // into a document that did not create it.
            final Node imported = svgDocument.importNode(node, true);
            // SVG paints in document order. As the root's first child the layer is drawn beneath
            // the existing content.
            if (background) {
                layerNode = svgRoot.insertBefore(imported, svgRoot.getFirstChild());
            } else {
                // The document element normally has no next sibling, so insertBefore with null
                // appends the layer last, which draws it on top.
                layerNode = svgRoot.insertBefore(imported, svgRoot.getNextSibling());
            }
            
        }
        
        return layerNode;
    }
}
