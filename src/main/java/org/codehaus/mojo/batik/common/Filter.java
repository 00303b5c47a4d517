package org.codehaus.mojo.batik.common;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.mojo.batik.report.ResultFilter;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

/**
 * Holds one SVG attribute filter read from the Maven configuration; execute only logs. Whether
 * replace is null decides the mode used by applyFilter.
 */
public class Filter  extends AbstractMojo {
    
    /**
     * Tag of the filter.
     */
    private String tag;
    
    /**
     * Attribute of a tag.
     */
    private String attribute;
    
    /**
     * Value of an attribute.
     */
    private String value;
    
    /**
     * String to find in the value of an attribute name.
     */
    private String find;
    
    /**
     * Map of new attribute name and value of a tag, if the value is not null it is applied of all snippet.
     */
    private Map<String, String> attributes;
    
    /**
     * String use to replace a String find in the value of attribute name.
     */
    private String replace;
    
    /**
     * Name of the filter.
     */
    private String name;
    
    /**
     * @return the tag
     */
    protected String getTag() {
        return tag;
    }
    
    /**
     * @return the attribute
     */
    protected String getAttribute() {
        return attribute;
    }

    /**
     * @return the value
     */
    protected String getValue() {
        return value;
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return the find
     */
    public String getFind() {
        return find;
    }

    /**
     * @return the replace
     */
    public String getReplace() {
        return replace;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * @param attribute the attribute to set
     */
    public void setAttribute(final String attribute) {
        this.attribute = attribute;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * @param find the find to set
     */
    public void setFind(final String find) {
        this.find = find;
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * @param replace the replace to set
     */
    public void setReplace(final String replace) {
        this.replace = replace;
    }
    
    /**
     * source of processed image.
     */
    public String source = null;

    /**
     * Not a working goal; the class is used as a configuration holder.
     */
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("This goal make nothing.");
    }

    /**
     * Walks depth-first. The element's own attributes are filtered before its child elements, and
     * non-element children are skipped.
     */
    public void findAndreplaceAnyValueInAttributeNode(final Element elementIn, final boolean replaceAll) {

        final NodeList nodeList = elementIn.getChildNodes();
        findInValueAttribute(elementIn, replaceAll);
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node instanceof Element) {
                final Element element = (Element) node;
                findAndreplaceAnyValueInAttributeNode(element, replaceAll);
            }
        }
    }
    
    private void findInValueAttribute(final Element elementIn, final boolean replaceAll) {
        final NamedNodeMap attributes = elementIn.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Node node = attributes.item(i);
            apply(node, replaceAll);
        }
    }

    /**
     * Apply filter.
     * @param node attribute node to filter.
     * @param replaceAll flag to replace all found attribute value.
     * @return the result of the filter, or null when the find string is not in the node value.
     */
    public ResultFilter apply(final Node node, final boolean replaceAll) {
        final String value = node.getNodeValue();
        // find must be set, or indexOf throws a NullPointerException. Find and replace are
        // literal text, in the presence test and in the replacement alike.
        if (value.indexOf(find) > -1) {
            String newValue = null;
            if (replace != null) {
                newValue = value.replace(find, replace);
            }
            // A result is created even when replace is null, so a non-null return only means the
            // value contains find, not that it was changed.
            final ResultFilter resultFilter = createResult(replace);
            if (newValue != null) {
                resultFilter.applyOnNode(node, newValue, find, replace, replaceAll);
            }
            return resultFilter;
        }
        return null;
    }

    /**
     * Records the replacement together with the current source, so source must be set before apply
     * runs.
     */
    protected ResultFilter createResult(final String replace) {
        final ResultFilter resultFilter = new ResultFilter();
        resultFilter.setValue(replace);
        resultFilter.setImageSource(getSource());
        return resultFilter;
    }
    
    /**
     * Collects matching descendants of elementIn; elementIn itself is not tested. The search stops
     * descending at a match, so a match nested inside another match is not returned.
     */
    public List<Element> searchNode(final Element elementIn, final String tagElement, final String nameAttribute, final String nameSearch) {
        final List<Element> elements = new ArrayList<Element>();
        final NodeList nodeList = elementIn.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            final Node node = nodeList.item(i);
            if (node instanceof Element) {
                final Element element = (Element) node;
                if (isElement(element, tagElement, nameAttribute, nameSearch)) {
                    elements.add(element);
                } else {
                    final List<Element> elementChild = searchNode(element, tagElement, nameAttribute, nameSearch);
                    elements.addAll(elementChild);
                }
            }
        }
        return elements;
    }

    /**
     * Both the tag name and the attribute value must match exactly and case-sensitively.
     */
    private boolean isElement(final Element element, final String tagElement, final String nameAttribute, final String nameSearch) {
        if (element.getTagName().equals(tagElement) && element.getAttribute(nameAttribute).equals(nameSearch)) {
            return true;
        }
        return false;
    }

    /**
     * Apply the filter on Svg Document.
     * @param doc Document to apply the filter.
     * @param source source of the Document.
     * @param replaceAll flag to replace all found attribute value.
     */
    public void applyFilter(final SVGDocument doc, final String source, final boolean replaceAll) {
        // Set first so every result created during this pass carries this document's source.
        this.source = source;
        // With no replace, only elements matching tag, attribute and value are touched. With a
        // replace, every attribute in the whole document is searched.
        if (getReplace() == null) {
            final List<Element> elements = searchNode(doc.getDocumentElement(), getTag(), getAttribute(), getValue());
            for (final Element element : elements) {
                final Map<String, String> attributes = getAttributes();
                // The attributes map is only written when replaceAll is set; each pair adds or
                // overwrites an attribute. Otherwise the matched subtree is only searched for
                // find.
                if (attributes != null && replaceAll) {
                    for (String key : attributes.keySet()) {
                        element.setAttribute(key, attributes.get(key));
                    }
                } else {
                    findAndreplaceAnyValueInAttributeNode(element, replaceAll);
                }
            }
        } else {
            if (doc != null) {
                findAndreplaceAnyValueInAttributeNode(doc.getDocumentElement(), replaceAll);
            }
        }
    }
    
    /**
     * Text that Color.decode rejects is ignored. A colour already in the palette is not added
     * again, so the list keeps first-seen order without duplicates.
     */
    protected void addPalette(final List<Color> palette, final String text) {
        Color color;
        try {
            color = Color.decode(text);
            if (!palette.contains(color)) {
                palette.add(color);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The filter name.
     * @return the name
     */
    protected String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }
    
    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(final String source) {
        this.source = source;
    }
    
    /**
     * Maps one configuration child by its name; unknown names are ignored, and a repeated name
     * overwrites the earlier value.
     */
    public void convert(final Xpp3Dom domChild) {
        final String childName = domChild.getName();
        final String value = domChild.getValue();
        if ("attribute".equals(childName)) {
            setAttribute(value);
        }
        if ("find".equals(childName)) {
            System.out.println("Xpp3Dom filter find=" + value);
            setFind(value);
        }
        if ("replace".equals(childName)) {
            System.out.println("Xpp3Dom filter replace=" + value);
            setReplace(value);
        }
        if ("tag".equals(childName)) {
            setTag(value);
        }   
        if ("value".equals(childName)) {
            System.out.println("Xpp3Dom filter value=" + value);
            setValue(value);
        }
        if ("attributes".equals(childName)) {
            // Each grandchild becomes one name/value pair; a repeated name keeps the last value,
            // and the new map replaces any earlier one.
            final Map<String, String> map = new HashMap<String, String>();
            for (final  Xpp3Dom attributeChild : domChild.getChildren()) {
                map.put(attributeChild.getName(), attributeChild.getValue());
            }
            setAttributes(map);
        }
        
    }
}
