package org.codehaus.mojo.batik.common;

import java.util.Map;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.w3c.dom.svg.SVGDocument;

/**
 * Contract for turning SVG sources into output with a Batik transcoder, including filter
 * application and transcoder setup.
 */
public interface Rasterizer {

    /**
     * Like convertTo(trans), but it also receives a map of data sources keyed by string.
     */
    void convertTo(SVGAbstractTranscoder trans, Map<String, String> dataSources);

    /**
     * Convert a transcoder input.
     * @param trans the transcoder.
     * @param input the transcoder input.
     * @param identifier identifier of the conversion.
     */
    void convert(SVGAbstractTranscoder trans, TranscoderInput input, String identifier);

    /**
     * Convert with the transcoder.
     * @param trans the transcoder.
     */
    void convertTo(SVGAbstractTranscoder trans);

    /**
     * Get document model of the source.
     * @param source Source of image.
     * @return Document model of the source.
     */
    SVGDocument getSVGDocument(String source);

    /**
     * Convert an image source.
     * @param trans the transcoder.
     * @param source Source of image.
     * @param identifier identifier of the conversion.
     */
    void convert(SVGAbstractTranscoder trans, String source, String identifier);

    /**
     * Convert a svg document.
     * @param trans the transcoder.
     * @param doc model of svg document.
     * @param identifier identifier of the conversion.
     */
    void convert(SVGAbstractTranscoder trans, SVGDocument doc, String identifier);

    /**
     * Initialize the transcoder.
     * @param trans the transcoder.
     */
    void initTranscoder(SVGAbstractTranscoder trans);

    /**
     * Add filters to SVG Document.
     * @param doc SVG Document to apply filter.
     * @param source source of the Document.
     * @param replaceAll flag to replace all found attribute value.
     */
    void addFilters(SVGDocument doc, String source, boolean replaceAll);
}
