/*
 * Brings the recipe books in the SQLite database up to date with the ones bundled as raw XML
 * resources. updateRecipes reads the recipebooks index and uses needUpdate to compare each listed
 * book's version with the stored one. Each newer book goes to updateRecipeBook, which parses the
 * book's own file and replaces its stored rows. The database, the transaction calls and the
 * progress display all go through History.
 */
package ru.ellenor.caloriecounter.recipe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.recipe.model.Recipe;
import ru.ellenor.caloriecounter.recipe.model.RecipeBook;
import ru.ellenor.caloriecounter.recipe.model.RecipeSource;
import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class RecipeLoader extends XmlHelper {

    /**
     * Created on the first getInstance call, with no locking.
     */
    private static RecipeLoader mInstance;

    private RecipeLoader() {
    }

    public static RecipeLoader getInstance() {
        if (mInstance == null)
            mInstance = new RecipeLoader();
        return mInstance;
    }

    /**
     * Any exception is caught and printed at the end of this method. A failure in one book
     * therefore stops all remaining books, and the final 100 percent is never reported.
     */
    public void updateRecipes(Context context) {

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputStream recipeListInput = context.getResources().openRawResource(R.raw.recipebooks);
            Document recipelists;
            try {
                recipelists = builder.parse(recipeListInput);
            } finally {
                recipeListInput.close();
            }
            Element rootElement = recipelists.getDocumentElement();
            NodeList books = rootElement.getElementsByTagName("book");

            // check at least one book needs to be updated
            int count = 0;
            // The first pass only counts outdated books so the progress step can be sized.
            // needUpdate runs again in the second pass, against the same database state.
            for (int i = 0; i < books.getLength(); i++) {
                if (needUpdate(context, History.getInstance().getDatabase(), factory, (Element) books.item(i))) {
                    count++;
                }
            }

            if (count == 0) {
                // nothing to update
                return;
            }

            // progress step per book, in hundredths of a percent
            int percentStep = 10000 / count;
            // With three outdated books the step is 10000 / 3 = 3333, so 0, 33 and 66 percent are
            // shown before each book in turn, and 100 after the loop.
            int total = 0;

            for (int i = 0; i < books.getLength(); i++) {

                Element book = (Element) books.item(i);
                if (!needUpdate(context, History.getInstance().getDatabase(), factory, book))
                    continue;

                History.updateLoadText(total / 100, R.string.unpack_recipes);
                updateRecipeBook(context, History.getInstance().getDatabase(), factory, book);
                total += percentStep;
            }
            History.updateLoadPercent(100);

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A book missing from the database counts as version 0, so any listed version above 0 makes it
     * due. Equal or lower versions are skipped.
     */
    private boolean needUpdate(Context context, SQLiteDatabase db, DocumentBuilderFactory factory, Element book) throws ObjectParseException, ObjectNotFoundException, ParserConfigurationException, SAXException, IOException {

        long id = tryParseLong(book, "id", "recipe book id");
        int version = tryParseInt(book, "version", "recipe book version");

        RecipeBook recipebook;
        int localVersion = 0;
        try {
            recipebook = new RecipeBook(db, id);
            localVersion = recipebook.getVersion();
        } catch (ObjectNotFoundException e) {
            // book isn't found
        }

        return localVersion < version;

    }

    /**
     * getIdentifier returns 0 when no raw resource matches the book's file attribute, and that
     * case becomes ObjectNotFoundException.
     */
    private void updateRecipeBook(Context context, SQLiteDatabase db, DocumentBuilderFactory factory, Element book) throws ObjectParseException, ObjectNotFoundException, ParserConfigurationException, SAXException, IOException {

        String fileName = book.getAttribute("file");
        long id = tryParseLong(book, "id", "program list id");

        int inputId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        if (inputId == 0) {
            throw new ObjectNotFoundException("Failed to find file " + fileName);
        }

        DocumentBuilder builder = factory.newDocumentBuilder();
        InputStream input = context.getResources().openRawResource(inputId);
        Document doc;
        try {
            doc = builder.parse(input);
        } finally {
            input.close();
        }
        // The whole file is parsed before any row is deleted, so a book-level parse error leaves
        // the stored book untouched.
        RecipeBook recipebook = new RecipeBook(doc.getDocumentElement());

        // Old rows are deleted before the inserts because book and recipe rows are saved with
        // explicit _id values that would collide. The deletes use the id from the index, while the
        // saved book takes its id from its own file, so the two must match for the old rows to be
        // replaced.
        History.getInstance().beginTransaction();
        try {
            RecipeSource.clearByBookId(db, id);
            Recipe.clearByBookId(db, id);
            RecipeBook.clearById(db, id);
            recipebook.save(db);
            recipebook.saveRecipes(db);
        } finally {
            History.getInstance().endTransaction();
        }

    }

}
