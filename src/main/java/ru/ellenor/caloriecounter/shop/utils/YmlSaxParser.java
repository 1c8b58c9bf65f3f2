/*
 * Streams a YML catalogue through a SAX handler and writes each category and offer as soon as its
 * closing tag is read, without building a DOM. The handler collects element text in lastString. It
 * fills the current Category or Offer from attributes at the start tag and from child tags at
 * their end tags. Writes are grouped into History transactions of fifty records. parseAndSaveItems
 * does the cleanup after parsing, ending a transaction that is still open and closing the
 * handler's offer statement.
 */
package ru.ellenor.caloriecounter.shop.utils;

import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;

public class YmlSaxParser {

    public static void parseAndSaveItems(InputStream inputStream)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();

        // A character stream is supplied, so the text is decoded as UTF-8 whatever encoding the
        // XML prolog declares.
        InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");

        InputSource inputSource = new InputSource();
        inputSource.setCharacterStream(reader);

        YmlSaxParserHandler handler = new YmlSaxParserHandler();
        try {
            parser.parse(inputSource, handler);
        } finally {
            // This ends a transaction left open when parsing throws midway or the shop element
            // never closes.
            if (handler.inTransaction) {
                History.getInstance().endTransaction();
            }
            handler.offerStatement.close();
        }
    }

    public static class YmlSaxParserHandler extends DefaultHandler {

        /**
         * Reset at every start tag and trimmed at every end tag, so it holds only the text read
         * since the most recent start tag.
         */
        String lastString = "";

        Category category;
        Offer offer;

        /**
         * Counts categories and offers together. A transaction opens before a save when the count
         * is a multiple of transactionSize, and closes after a save that brings it to one.
         */
        int transactionCount = 0;
        final int transactionSize = 50;
        boolean inTransaction = false;

        final SQLiteStatement offerStatement = Offer.createOfferStatement();

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            lastString = "";

            if (qName.equalsIgnoreCase("category")) {
                category = new Category(attributes.getValue("id"),
                        attributes.getValue("parentId"), "");
            } else if (qName.equalsIgnoreCase("offer")) {
                offer = new Offer();

                offer.setId(attributes.getValue("id"));
                offer.setAvailable("true".equalsIgnoreCase(attributes
                        .getValue("available")));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            lastString = lastString.trim();

            if (qName.equalsIgnoreCase("category")) {
                category.setName(replaceFalseEntities(lastString));

                // With a size of 50, record 0 opens a transaction and records 0 to 49 are written
                // in it. The increment to 50 closes it, and record 50 opens the next one.
                if (transactionCount % transactionSize == 0) {
                    History.getInstance().beginTransaction();
                    inTransaction = true;
                }

                category.replace();

                transactionCount++;

                if (transactionCount % transactionSize == 0) {
                    History.getInstance().endTransaction();
                    inTransaction = false;
                }

                category = null;
            } else if (qName.equalsIgnoreCase("offer")) {
                if (transactionCount % transactionSize == 0) {
                    History.getInstance().beginTransaction();
                    inTransaction = true;
                }

                // Every offer reuses the one statement created with the handler.
                offer.replace(offerStatement);

                transactionCount++;

                if (transactionCount % transactionSize == 0) {
                    History.getInstance().endTransaction();
                    inTransaction = false;
                }

                offer = null;
            } else if (qName.equalsIgnoreCase("url")) {
                if (offer != null) {
                    offer.setUrl(lastString);
                }
            } else if (qName.equalsIgnoreCase("price")) {
                offer.setPrice(lastString);
            } else if (qName.equalsIgnoreCase("currencyId")) {
                offer.setCurrencyId(lastString);
            } else if (qName.equalsIgnoreCase("categoryId")) {
                offer.getCategoryIds().add(lastString);
            } else if (qName.equalsIgnoreCase("picture")) {
                offer.setPictureUrl(lastString);
            } else if (qName.equalsIgnoreCase("name")) {
                if (offer != null) {
                    offer.setName(replaceFalseEntities(lastString));
                }
            } else if (qName.equalsIgnoreCase("description")) {
                offer.setDescription(replaceFalseEntities(lastString));
            } else if (qName.equalsIgnoreCase("shop")) {
                // close the last, partially filled transaction
                if (transactionCount % transactionSize != 0) {
                    // For example, after 120 records, 20 are still in an open transaction and this
                    // closes it. At exactly 100 records nothing is open, and no end is issued.
                    History.getInstance().endTransaction();
                    inTransaction = false;
                }
            }
        }

        /**
         * Used for category names, offer names and descriptions. replace is literal, and &amp; is
         * decoded before &gt; and &lt;, so &amp;lt; ends up as <.
         */
        private String replaceFalseEntities(String input) {
            String result = input;

            result = result.replace("&quot;", "\"");
            result = result.replace("&amp;", "&");
            result = result.replace("&gt;", ">");
            result = result.replace("&lt;", "<");

            return result;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // SAX may deliver one element's text in several chunks, so the chunks are appended.
            // Only the slice from start to start+length is valid text; the rest of the array is
            // not.
            lastString += new String(ch).substring(start, start + length);
        }

    }

}
