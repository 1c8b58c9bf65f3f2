/*
 * Copies the bundled program catalogue into the database and turns a chosen program into planned
 * calendar entries. updatePrograms reads a raw XML index of program elements and compares each
 * element's version with the stored header. It then re-imports every newer program from its own
 * raw XML file and reports load progress as it goes. startProgram stores the start weight and
 * current program, clears planned entries over the program's span, and then writes each day's
 * trainings and meals from today onward. The loader is a singleton created on the first
 * getInstance call.
 */
package ru.ellenor.caloriecounter.programs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.programs.model.ProgramHeader;
import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class ProgramsLoader extends XmlHelper {
	
	private static ProgramsLoader mInstance;
	
	private ProgramsLoader(){
	}

	public static ProgramsLoader getInstance() {
		if (mInstance == null){
			mInstance = new ProgramsLoader();
		}
		return mInstance;
	}
	
	public void updatePrograms(Context context){
		InputStream raw = context.getResources().openRawResource(R.raw.programs); 
		DocumentBuilderFactory fabric = DocumentBuilderFactory.newInstance();
		try{
            DocumentBuilder builder =  fabric.newDocumentBuilder();
            Document doc = builder.parse(raw);
            Element root = doc.getDocumentElement();
            NodeList items = root.getElementsByTagName("program");
            // The index is walked twice: the first pass counts the programs that need updating so
            // the progress step can be computed, and the second pass imports them.
            int i, items_needs_update = 0;
            for (i = 0; i < items.getLength(); i++){
            	if (needUpdate(context, History.getInstance().getDatabase(), fabric, (Element)items.item(i))){
            		items_needs_update++;
            	}
            }
            // Progress runs on a 0..10000 scale and is divided by 100 to give a percent. For
            // example, with 4 stale programs the step is 2500, so the load text is shown at 0, 25,
            // 50 and 75 percent before the final 100.
            int max = 10000;
            int progress = 0;
            // Returning here skips the loading screen updates and keeps the step division below
            // from dividing by zero.
            if (items_needs_update == 0){
            	return;
            }
            int progress_step = max / items_needs_update;
            for (i = 0; i < items.getLength(); i++){
            	if (needUpdate(context, History.getInstance().getDatabase(), fabric, (Element)items.item(i))){
			        History.updateLoadText(progress/100, R.string.unpack_programs);
            		updateProgram(context, History.getInstance().getDatabase(), fabric, (Element)items.item(i));
            		progress += progress_step;
            	}
            }
			History.updateLoadPercent(100);
		}
        catch(Exception e){
        	e.printStackTrace();
        }
        finally{
        	try{
        		raw.close();
        	}catch(IOException e){
        	}
        }
	}
	
	private boolean needUpdate(Context context, SQLiteDatabase database, DocumentBuilderFactory fabric, Element element) throws ObjectParseException, ObjectNotFoundException, ParserConfigurationException, SAXException, IOException{
		long id = tryParseLong(element, "id", "program list id");
		int version = tryParseInt(element, "version", "program list version");
		// A program with no stored header counts as version 0, so any listed version of 1 or more
		// triggers an import. A stored 2 against a listed 3 returns true, while equal versions
		// return false.
		int current_version = 0;
		try{
			ProgramHeader header = new ProgramHeader(database, id);
			current_version = header.getVersion();
		}catch(ObjectNotFoundException e){
		}
		return current_version < version;
	}

	private void updateProgram(Context context, SQLiteDatabase database, DocumentBuilderFactory fabric, Element element) throws ObjectParseException, ObjectNotFoundException, ParserConfigurationException, SAXException, IOException{
		String filename = element.getAttribute("file");
		long id = tryParseLong(element, "id", "program list id");
		int resId = context.getResources().getIdentifier(filename, "raw", context.getPackageName());
		// getIdentifier returns 0 when no raw resource with that name exists in this package.
		if (resId == 0){
			throw new ObjectNotFoundException("Failed to find file " + filename);
		}
		InputStream raw = context.getResources().openRawResource(resId);
        Document doc;
        try{
            DocumentBuilder builder =  fabric.newDocumentBuilder();
            doc = builder.parse(raw);
        }finally{
            // The program file is closed right after parsing, whether or not parsing succeeded,
            // and before any database work.
            raw.close();
        }
		// Old rows for this id are cleared first so that a re-import replaces the program rather
		// than adding a second copy.
		Program.clearById(database, id);
		Program program = new Program(doc.getDocumentElement());
		program.save(database);
	}

    public static void startProgram(int id) {
        SettingsRecord.setIntValue("program_start_weight", History.getInstance().getCurrentWeight());
        Configuration.getInstance().setProgram(id);
        Program program = Configuration.getInstance().getCurProgram();
        // An id that yields no program returns here with the start weight and program id already
        // stored but no calendar changes made.
        if (program == null){
            return;
        }
        int weight = History.getInstance().getCurrentWeight();
        Calendar date_from = Calendar.getInstance();
        Calendar date_to = Calendar.getInstance();
        date_to.add(Calendar.DAY_OF_MONTH, program.getDays().size());
        TrainingRecord.removeAutoPlanned(date_from, date_to);
        DishRecord.removePlanned(date_from, date_to);
        // The date starts at the current moment and advances one day per program day, so entries
        // keep today's time of day.
        Calendar date = Calendar.getInstance();
        for(int i = 0; i < program.getDays().size(); i++){
            List<TrainingRecord> trainings = program.getTrainings(i, weight);
            for(int j = 0; j < trainings.size(); j++){
                TrainingRecord training = trainings.get(j);
                training.setTimestamp(date.getTime());
                // Trainings and food items from the program are all given planned type 1.
                training.setPlannedType(1);
                training.add();
            }
            // six meals per day
            for(int j = 0; j < 6; j++){
                // If a dish already exists for meal slot j on that date, the program's items are
                // appended to it and it is saved. Otherwise the program's own dish record is
                // stamped with the date and saved.
                DishRecord dish = DishRecord.getDish(j, date);
                DishRecord program_dish = program.getDish(i, j, weight);
                if (program_dish != null){
                    for(int k = 0; k < program_dish.getItems().size(); k++){
                        DishRecordItem item = program_dish.getItems().get(k);
                        item.setPlannedType(1);
                        if (dish != null){
                            dish.addFood(item);
                        }
                    }
                    if (dish != null){
                        dish.save();
                    }
                    else{
                        program_dish.setTimestamp(date.getTime());
                        program_dish.save();
                    }
                }
            }
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
	
}
