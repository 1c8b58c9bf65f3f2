/*
 * Reads a YML catalogue with a DOM parser and either saves its categories and offers or returns
 * its offer ids. Both public methods parse the whole stream into memory and close it. Each then
 * takes the root's first child element as the shop element and finds its sections by
 * case-insensitive tag name. Saving runs on background threads, one per category and one per
 * offer. The offer threads share one prepared statement and lock on it. The public method returns
 * as soon as the threads are started, without waiting for the writes.
 */
package ru.ellenor.caloriecounter.shop.utils;

import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.utils.Utils;

public class YmlParser {

    public static void parseAndSaveItems(InputStream inputStream)
        throws SAXException, IOException, ParserConfigurationException {
        Element shop;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            List<Element> allTags = getChildElements(document.getDocumentElement());
            // If the root has no element children this throws IndexOutOfBoundsException, and the
            // finally block still closes the stream.
            shop = allTags.get(0);
        } finally {
            Utils.closeQuietly(inputStream);
        }

        List<Element> shopChildElements = getChildElements(shop);

        // findByTagName returns null for an absent section, which getChildElements then
        // dereferences inside parseCategories or parseOffers.
        Element categories = findByTagName(shopChildElements, "categories");
        Element offers = findByTagName(shopChildElements, "offers");

        // Category threads are started before offer threads, but neither set is joined, so the
        // order of the database writes is not fixed.
        parseCategories(categories);
        parseOffers(offers);
    }

    public static List<String> parseShopWindowOffers(InputStream inputStream)
            throws SAXException, IOException, ParserConfigurationException {
        Element shop;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputStream);

            List<Element> allTags = getChildElements(document.getDocumentElement());
            shop = allTags.get(0);
        } finally {
            Utils.closeQuietly(inputStream);
        }

        List<Element> shopChildElements = getChildElements(shop);

        Element offers = findByTagName(shopChildElements, "offers");

        List<String> products = new ArrayList<String>();

        // Ids come back in document order. An offer without an id attribute contributes "",
        // because getAttribute returns an empty string for a missing attribute.
        for (Element offer : getChildElements(offers)) {
            products.add(offer.getAttribute("id"));
        }

        return products;
    }

    private static void parseCategories(Element element) {
        List<Element> childElements = getChildElements(element);

        for (Element childElement : childElements) {
            // A missing id or parentId attribute becomes an empty string rather than null.
            final Category category = new Category(childElement.getAttribute("id"),
                    childElement.getAttribute("parentId"), getText(childElement));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    category.replace();
                }
            }).start();
        }
    }

    private static void parseOffers(Element element) {
        List<Element> childElements = getChildElements(element);
        // Every offer thread uses this one statement, so the synchronized block below makes
        // binding and executing it one thread at a time.
        final SQLiteStatement offerStatement = Offer.createOfferStatement();

        for (Element childElement : childElements) {
            final Offer offer = new Offer();

            offer.setId(childElement.getAttribute("id"));
            // Only the literal "true", in any letter case, marks an offer available. A missing
            // attribute gives false.
            offer.setAvailable("true".equalsIgnoreCase(childElement.getAttribute("available")));
            List<Element> offerTags = getChildElements(childElement);
            offer.setUrl(getText(findByTagName(offerTags, "url")));
            offer.setPrice(getText(findByTagName(offerTags, "price")));
            offer.setCurrencyId(getText(findByTagName(offerTags, "currencyId")));
            offer.setPictureUrl(getText(findByTagName(offerTags, "picture")));
            offer.setName(getText(findByTagName(offerTags, "name")));
            offer.setDescription(getText(findByTagName(offerTags, "description")));

            // An offer may have several categoryId tags, so all of them are collected in order.
            List<Element> categoryTags = findListByTagName(offerTags, "categoryId");

            List<String> categoryIds = new ArrayList<String>();

            for (Element categoryTag : categoryTags) {
                categoryIds.add(getText(categoryTag));
            }

            offer.setCategoryIds(categoryIds);

            final Offer finalOffer = offer;

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    synchronized (offerStatement) {
                        finalOffer.replace(offerStatement);
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Keeps only the element children, in document order, and drops text, whitespace and comment
     * nodes.
     */
    private static List<Element> getChildElements(Element element) {
        List<Element> children = new ArrayList<Element>();

        NodeList childNodes = element.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);

            if (!(childNode instanceof Element)) {
                continue;
            }

            Element child = (Element) childNode;

            children.add(child);
        }

        return children;
    }

    /**
     * Joins the node values of all direct children, so split text and CDATA pieces are
     * concatenated. A null element gives "", so findByTagName results can be passed straight in.
     */
    private static String getText(Element element) {
        String value = "";

        if (element == null) {
            return value;
        }

        NodeList childNodes = element.getChildNodes();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);

            value += childNode.getNodeValue();
        }

        // These strip escaping that is still present after XML decoding; the patterns hold no
        // regex metacharacters, so they match literally. For example, &amp;quot;Milk&amp;quot;
        // becomes "Milk" in quotes, while &amp;amp; loses only one level and stays as &amp;.
        value = value.replaceAll("&amp;quot;", "\"");
        value = value.replaceAll("&amp;", "&");
        value = value.replaceAll("&quot;", "\"");

        return value;
    }

    /**
     * Returns the first case-insensitive match, or logs a warning and returns null.
     */
    private static Element findByTagName(List<Element> list, String tagName) {
        for (Element element : list) {
            if (tagName.equalsIgnoreCase(element.getTagName())) {
                return element;
            }
        }

        Log.w("YmlParser", "Element not found! tag name: " + tagName);

        return null;
    }

    /**
     * Returns every match in order, or an empty list when there is none.
     */
    private static List<Element> findListByTagName(List<Element> list, String tagName) {
        List<Element> resultList = new ArrayList<Element>();

        for (Element element : list) {
            if (tagName.equalsIgnoreCase(element.getTagName())) {
                resultList.add(element);
            }
        }

        return resultList;
    }

}
