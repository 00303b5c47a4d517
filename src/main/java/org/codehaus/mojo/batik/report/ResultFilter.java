/*
 * Holds the outcome of one find and replace on an attribute node and writes the new value into
 * that node; applyOnNode chooses between a value the caller has already worked out and a
 * replacement of only the first match.
 */
package org.codehaus.mojo.batik.report;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * The result of a filter on one attribute node: the replace string, the source the filter ran on,
 * and the writing of the filtered value into the node.
 */
public class ResultFilter {

    /**
     * String that replaced the found one.
     */
    private String value;

    /**
     * Source of the processed image.
     */
    private String imageSource;

    /**
     * @param value the replace string to set
     */
    public void setValue(final String value) {
        this.value = value;
    }

    /**
     * @param imageSource the source of the processed image to set
     */
    public void setImageSource(final String imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * Write the filtered value into the attribute node.
     * @param node attribute node to change.
     * @param newValue the value with every occurrence of find replaced.
     * @param find literal text to find in the node value.
     * @param replace replacement of the first occurrence when not replaceAll.
     * @param replaceAll flag to write newValue, else only the first occurrence is replaced.
     */
    public void applyOnNode(final Node node, final String newValue, final String find, final String replace, final boolean replaceAll) {
        // With replaceAll the caller's newValue is written as it is, and find and replace are
        // ignored.
        if (replaceAll) {
            node.setNodeValue(newValue);
        } else {
            // Pattern.quote makes find literal and Matcher.quoteReplacement keeps $ and backslash
            // in replace literal; for example value "x x", find "x", replace "y" gives "y x".
            node.setNodeValue(node.getNodeValue().replaceFirst(Pattern.quote(find), Matcher.quoteReplacement(replace)));
        }
    }
}
