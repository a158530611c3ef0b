import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Handles stored surveys, and the ticker and page timer of the current page.
 */

public class SurveyManager {

	public TextIntElement model;
	public Ticker ticker;
	
	public ScheduledTask timerTask = null;


	// Returns names of all record stores that start with the given value, or null if none
	public static String[] listStoresWithPrefix(String prefix) {

		String[] records = RecordStore.listRecordStores();
		Vector matches = new Vector();
		
		if(records == null)
			return null;

		for(int i = 0; i < records.length; i++)
			if(records[i].startsWith(prefix) == true)
				matches.addElement(records[i]);

		if(matches.size() > 0) {
			// Convert to array
			String[] returnRecords = new String[matches.size()];
			
			for(int i = 0; i < matches.size(); i++)
				returnRecords[i] = (String)matches.elementAt(i);

			return returnRecords;
		}
		
		return null;
	}
	
	
	// Iterates through the record store list looking for a store name like the one supplied,
	// i.e contains that string at some position. Returns the first match.	
	public static String findStoreNameContaining(String subString) {
		String[] recordStores = RecordStore.listRecordStores();
		
		if(recordStores == null)
			return null;
		
		// Returns the first match in the order the platform lists stores.
		for (int i = 0; i < recordStores.length; i++) {
			if(recordStores[i].indexOf(subString) != -1)
				return recordStores[i];			
		}
		
		return null;		
	}
	
	public static void deleteStore(String storeName) {
		
		try {
			RecordStore.deleteRecordStore(storeName);
			Log.print("Deleted recordstore for survey: "+storeName);
		} catch (RecordStoreNotFoundException e) {
			Log.print("Could not find a recordstore for survey: "+storeName);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}		
	}
	
	// name is the record store name. Returns null if not loaded.
	public static TypedDataPacket loadSurvey(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			ByteArrayInputStream input = new ByteArrayInputStream(rs.getRecord(1));
			TypedDataPacket packet = (TypedDataPacket)Packet.readPacket(input);
			input.close();
			return packet;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			Log.print("No recordstore found with name: "+name);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException ex) {
			Log.print("Invalid survey name");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.closeRecordStore();				
				} catch (Exception ex) {
					
				}
			}
		}
		
		return null;
	}
	
	public SurveyManager(TextIntElement model) {
		this.model = model;
		ticker = new Ticker(model.text);	
	}
	
	public SurveyManager() {
		
	}
	
	public Ticker getTicker() {
		return ticker;
	}
	
	/**
	 * Needs ticker to be set; after the no-arg constructor it is null.
	 */
	public void setModel(TextIntElement element) {
		model = element;
		ticker.setString(model.text);
	}
	
	public void schedule(ContentLoader session,Timer timer) {
		
		// model.duration is the delay in milliseconds for Timer.schedule. A negative value means no
		// timer, and timerTask is cleared.
		if(model.duration >= 0) {
			timerTask = new ScheduledTask(session,model.name);
			timer.schedule(timerTask, model.duration);
			} else {
				timerTask = null;
			}		
	}
	
	
}
