package com.renratix.helpers;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParser {
    /**
     * Converts html code from editor into a list of View Elements.
     *
     * @param html    The html code string
     * @param builder The builder which contains the appropriate configuration
     * @param mode    The margin mode applied to the built views
     * @return Returns a list of generated Views.
     * @throws XMLParserException Exception raised if the App was not able to create a View
     */
    public static Stack<Object> buildViewListString(String html, ViewBuilder builder, ViewBuilder.MarginMode mode) throws XMLParserException {
        Log.d("XMLParser:", "Parse: " + html);

        // Carriage returns are dropped and newlines become spaces, so line breaks in the editor
        // html reach the builder only as plain spaces.
        html = html.replaceAll("\n\t\n\t\n\t\n\n\n", "")
                .replaceAll("\r", "")
                .replaceAll("\n", " ")
                .replace("/([\u2190-\u21ff]|[\u2600-\u26ff]|[\u2700-\u27bf]|[\u3000-\u303f]|[\u1f300-\u1f64F]|[\u1f680-\u1f6fF])\\/p>/g",
                        "$1</p>");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            // The fragment is wrapped in one root element because the SAX parser rejects several
            // top-level elements, e.g. "<p>a</p><p>b</p>".
            String xml = "<xml>" + html + "</xml>";
            // init runs before every parse, so the same builder can be used for successive
            // documents.
            builder.init();
            parser.parse(new InputSource(new StringReader(xml)), builder);
            // Views are collected only after the whole document has parsed without error.
            return builder.getBuiltViews(mode);
        } catch (ParserConfigurationException e) {
            // The original exception goes only to ErrorHelper; the thrown exception carries just
            // the cleaned html in its message.
            ErrorHelper.warning(e);
            throw new XMLParserException("ParserConfigurationException thrown parsing " + html);
        } catch (SAXException e) {
            ErrorHelper.warning(e);
            throw new XMLParserException("SAXException thrown parsing " + html);
        } catch (IOException e) {
            ErrorHelper.warning(e);
            throw new XMLParserException("IOException thrown parsing " + html);
        }
    }
}
