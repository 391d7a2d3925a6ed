/*
 * Runs the game as a MIDlet: it drives a fixed-rate loop on its own thread, queues and activates
 * game modes, handles pause and resume, loads language strings and keeps save data in record
 * stores. On its first start, startApp shows GameCanvas.instance, queues a GameMode and starts
 * run(); later calls resume instead. Each loop tick applies pending pause or unpause requests,
 * initializes queued modes, updates and repaints the current mode, and then waits out the tick
 * length. Save data is staged in saveBuffer and handed to writeRecord, which replaces the whole
 * store, and loadGameData reads it back through readRecord.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable
{
	public static int ms_iFrame;
	public static int ms_iFrameTicks;
	public static int ms_iFrameRemainder;
	public static long currentTime;
	public static long tickStartTime;
	public static long ms_lStartTime;
	public static int targetFps = 30;
	/**
	 * Integer division, so 30 fps gives 33 ms per tick; setTargetFps keeps this in step with
	 * targetFps, and a rate of 0 would divide by zero.
	 */
	public static int ms_iMillisPerTick = 1000 / targetFps;
	/**
	 * When one pass takes longer than this many milliseconds and autopause is available, run drops
	 * the backlog of ticks instead of counting it.
	 */
	public static final int MAX_FRAMETIME = 1500;
	public static long ms_lTickTime;
	public static int ms_iSecondFPS;
	public static int ms_iFPS;
	public static int ms_iSeconds;
	public static Display display;
	public static boolean ms_bAutopauseAvailable = false;
	public static boolean ms_bPausado;
	public static boolean ms_bRequestPause;
	public static boolean ms_bRequestUnpause;
	public static boolean ms_bMidletStarted;
	public static boolean ms_bUnpauseFirstFrame;
	public static boolean exitRequested = false;
	public static boolean debugMode = false;
	/**
	 * Indexed by language index, in the same order as the five language-name entries at the start
	 * of localizedStrings.
	 */
	public static String[] languagePackPaths = new String[] { "/en.png", "/fr.png", "/it.png", "/de.png", "/es.png" };
	// Built-in strings; the remaining entries are loaded from the language file
	public static String[] localizedStrings = new String[]
	{
		"ENGLISH",                   //0
		"FRANÇAIS",                  //1
		"ITALIANO",                  //2
		"DEUTSCH",                   //3
		"ESPAÑOL",                   //4
		" ",                         //5
		"www.northwind.example",     //6
		"www.bluefield.example",     //7
		"Alex Carter",               //8
		"Mark Holden",               //9
		"Daniel Ruiz Vega",          //10
		"Pablo Ortega Ramos",        //11
		"Mario Lopez Diaz",          //12
		"Northwind Games",           //13
		"Bluefield Studio",          //14
		"AINTREE",                   //15
		"Sidney Black",              //16
		"Johnny Raven",              //17
		"Dwight Sapwater",           //18
		"Frankie England",           //19
		"Bucking Billy",             //20
		"Artful Dodger",             //21
		"Midnight Sprint",           //22
		"Hellfire",                  //23
		"",                          //24
		"furlongs",                  //25
		"Grand National",            //26
		"- Aintree Ultimate -",      //27
		"v0.1.0",                    //28
		"Copyright (c) 2007",        //29
	};
	
	/**
	 * Number of built-in entries (30), so loaded strings begin at this index and
	 * localizedStrings[stringCount + 14] is the 15th string in the file. The ranges in
	 * stringRanges add it so they compare directly with the array index used in Load1DStringArray;
	 * ranges may overlap, and the first match wins.
	 */
	public static final byte stringCount = (byte)localizedStrings.length;
	// Per-language ranges of string indices to keep; a single entry matches one index
	public static final int[][][] stringRanges = new int[][][]
	{
		{
			{0 + stringCount, 43 + stringCount},
			{58 + stringCount, 60 + stringCount},
			{78 + stringCount, 97 + stringCount},
			{112 + stringCount, 115 + stringCount},
			{121 + stringCount},
		},
		{
			{0 + stringCount, 29 + stringCount},
			{42 + stringCount, 77 + stringCount},
			{98 + stringCount, 108 + stringCount},
			{109 + stringCount, 111 + stringCount},
			{114 + stringCount, 120 + stringCount},
			{135 + stringCount, 143 + stringCount},
		},
		{
			{0 + stringCount, 29 + stringCount},
			{42 + stringCount, 43 + stringCount},
			{75 + stringCount, 77 + stringCount},
			{98 + stringCount, 108 + stringCount},
			{105 + stringCount},
			{114 + stringCount},
			{122 + stringCount, 137 + stringCount},
		},
	};
	
	public static Main ms_Main;
	
	public static boolean ignorePaint = false;
	/**
	 * Modes waiting for init: StartMode appends and InitModoSincrono drains once per tick, so at
	 * most four may be queued between ticks.
	 */
	public static Modo[] modeStack = new Modo[4];
	public static byte modeCount = 0;
	public static boolean modeStackChanged;
	public static Modo currentMode;
	/**
	 * Guards modeStack and modeCount, which the caller's thread writes and the loop thread reads.
	 */
	public static Object modeLock = new Object();
	/**
	 * Shared staging area for writeRecord. The PT2 layout takes 5 bytes plus both name lengths, so
	 * the two names together must fit in 33 characters.
	 */
	public static byte[] saveBuffer = new byte[38];
	
	private static RecordStore recordStore = null;
	
	public Main()
	{
		Runtime.getRuntime().gc();

		ms_Main = this;
		ms_bPausado = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		ms_bMidletStarted = false;
		
		Runtime.getRuntime().gc();
		// startApp and run use GameCanvas.instance after this point.
		new GameCanvas();
	}

    public void startApp()
    {
    	Runtime.getRuntime().gc();
    	ms_bUnpauseFirstFrame = true;
    	
        // The first call sets up the display and loop thread; any later call comes after pauseApp
        // and only resumes.
        if (!ms_bMidletStarted)
        {
            ms_bMidletStarted = true;
            display = Display.getDisplay(this);
            display.setCurrent(GameCanvas.instance);
            Runtime.getRuntime().gc();
            // Queued before the thread starts, so the first loop pass initializes it and makes it
            // current.
            StartMode(new GameMode(0));
            new Thread(this).start();
		}
        else
        	resumeGame();
    }

    public void pauseApp()
    {
        // The pause menu is built only in stage 3, and passing true skips the immediate
        // resumeGame.
        if(GameMode2.stage == 3)
            setPaused(true);
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public final void quitApp()
    {
        try
        {
            GameCanvas.stopPlayer();
            destroyApp(true);
            notifyDestroyed();
            ms_Main = null;
		}
		catch(Exception exception){}
	}

	public static void setTargetFps(int fps)
	{
		targetFps = fps;
		ms_iMillisPerTick = 1000 / targetFps;
	}
	
	/**
	 * Runs init on each queued mode in order and leaves currentMode on the last one, so two modes
	 * queued in one tick leave the second active.
	 */
	public static void InitModoSincrono()
	{
		synchronized(modeLock)
		{
			if (modeCount > 0)
			{
				for (int i = 0; i < modeCount; i++)
				{
					currentMode = null;
					currentMode = modeStack[i];
					currentMode.init();
				}
				modeCount = 0;
				modeStackChanged = true;
			}
		}
	}
	
	/**
	 * The mode does not take over at once; it becomes current at the start of the next loop pass.
	 */
	public static void StartMode(Modo newMode)
	{
		synchronized(modeLock)
		{
			modeStackChanged = false;
			modeStack[modeCount] = newMode;
			modeCount++;
		}
	}

	public void run()
	{
		ms_iFrameTicks = 1;
		tickStartTime = System.currentTimeMillis();
		ms_lStartTime = tickStartTime;
		
		try
		{
			do
			{
				if(exitRequested)
					break;
				
				// Requests are applied only at the start of a pass, so the paused state never
				// changes in the middle of an update.
				if (ms_bRequestPause)
				{
					ms_bPausado = true;
					ms_bRequestPause = false;
				}
				
				if (ms_bRequestUnpause)
				{
					ms_bPausado = false;
					ms_bRequestUnpause = false;
				}
				
				InitModoSincrono();
				
				if(!ms_bPausado)
				{
					if(currentMode != null)
					{
						try
						{
							// Exceptions from a mode's update are dropped so the loop keeps
							// running.
							currentMode.update();
						}
						catch(Exception exception){}
					}
					
					ms_iFrame++;
					GameCanvas.instance.repaint();
					// Blocks until the paint finishes, so drawing happens inside this tick.
					GameCanvas.instance.serviceRepaints();
				}
				
				currentTime = System.currentTimeMillis();
				// After a stall longer than MAX_FRAMETIME with no progress overlay shown, the tick
				// count resets to one and setPaused(false) also calls resumeGame.
				if(currentTime - tickStartTime > MAX_FRAMETIME && ms_bAutopauseAvailable && !Overlay.showProgress)
				{
					ms_iFrameTicks = 1;
					tickStartTime = currentTime - ms_iMillisPerTick;
					setPaused(false);
				}
				
				// Counts whole ticks elapsed; 70 ms at 33 ms per tick gives 2.
				ms_iFrameTicks = (int)((currentTime - tickStartTime) / (long)ms_iMillisPerTick);
				// If less than one tick has passed, the thread yields in a loop until a full tick
				// has gone by, then counts it as one.
				if (ms_iFrameTicks <= 0)
				{
					ms_iFrameTicks = 1;
					
					while((ms_lTickTime = System.currentTimeMillis() - tickStartTime) < (long)ms_iMillisPerTick)
						Thread.yield();
				}
				
				try
				{
					Thread.sleep(5L);
					if (GameMode2.stage == 3)
						Thread.sleep(0L);
				}
				catch(InterruptedException interruptedexception) {}

				// Advances by whole ticks only, so the rest carries over: 70 ms at 33 ms per tick
				// moves the start by 66 and keeps 4 ms.
				tickStartTime += ms_iFrameTicks * ms_iMillisPerTick;
			}
			while(true);
		}
		catch(Exception exception){}
		
		// Reached on exitRequested or on any exception that escapes the loop.
		ms_Main = null;
	}

	/**
	 * Stops playback and, when a GameMode2 is current with subState 0, builds the pause menu;
	 * passing false then resumes at once.
	 */
	public static void setPaused(boolean skipResume)
	{
		GameCanvas.stopPlayer();

		if(currentMode != null && (currentMode instanceof GameMode2) && GameMode2.subState == 0)
		{
			byte[][] menuOptions;
			// Three fixed rows plus the final row, and one more for vibration only when the device
			// supports it; the last two slots are filled from the end.
			GameMode.menuItemCount = 3;
			// Four rows without vibration support and five with it.
			GameMode.menuItemCount++;
			
			if(GameCanvas.vibrationSupported)
				GameMode.menuItemCount++;
			
			menuOptions = new byte[GameMode.menuItemCount][];
			menuOptions[0] = GameMode2.menuIcons[0];
			menuOptions[1] = GameMode2.menuIcons[1];
			menuOptions[2] = GameMode2.menuIcons[2];
			// With five rows the vibration row sits at index 3 and icon 4 at index 4; with four
			// rows icon 4 moves to index 3.
			if(GameCanvas.vibrationSupported)
				menuOptions[GameMode.menuItemCount - 2] = GameMode2.menuIcons[3];
			
			menuOptions[GameMode.menuItemCount - 1] = GameMode2.menuIcons[4];
			// The title comes from loaded string 14; the menu is centered at 64,72 with row 0
			// selected.
			OptionMenu.initMenu(menuOptions, localizedStrings[stringCount + 14], (short)64, (short)72, 0);

			// Row 2 shows 3 minus volumeIndex when music is on, so volumeIndex 1 selects option 2;
			// when music is off it shows option 3.
			if(GameCanvas.musicEnabled)
				OptionMenu.setSelectedIndex(2, 3 - GameCanvas.volumeIndex);
			else
				OptionMenu.setSelectedIndex(2, 3);
			
			// Option 0 of the vibration row means enabled and option 1 means disabled.
			if(GameCanvas.vibrationSupported)
				if(GameCanvas.vibrationEnabled)
					OptionMenu.setSelectedIndex(GameMode.menuItemCount - 2, 0);
				else
					OptionMenu.setSelectedIndex(GameMode.menuItemCount - 2, 1);
			
			GameCanvas.leftEffect = 1;
			GameCanvas.rightEffect = 2;
			// Setting subState to 1 makes the guard above skip rebuilding the menu on repeated
			// calls.
			GameMode2.subState = 1;
		}
		
		if(!skipResume)
			resumeGame();
	}
	
	/**
	 * Clears input and requests an unpause for the next tick. Outside stage 3 a GameMode2 goes
	 * back to subState 0, and stages 1 and 2 restart track 1; in stage 3 subState stays 1 so the
	 * menu remains.
	 */
	public static void resumeGame()
	{
		GameCanvas.clearInputBits();
		ms_bRequestUnpause = true;
		
		if(currentMode != null && currentMode instanceof GameMode2)
		{
			if(GameMode2.stage != 3)
			{
				GameMode2.subState = 0;
				if(GameMode2.stage == 1 || GameMode2.stage == 2)
					GameCanvas.playTrack(1, 99);
			}
			else
				GameMode2.subState = 1;
		}
		
		if(currentMode != null && currentMode instanceof GameMode)
			GameCanvas.playTrack(0, 99);
		
		if(GameMode2.phase == 4 || GameMode2.phase == 5)
			GameCanvas.rightEffect = 0;
	}

	/**
	 * Reads at most 6300 bytes of the language file, then parses 175 minus stringCount strings,
	 * each a two-byte big-endian length followed by one byte per character. The first stringCount
	 * entries are copied from the built-ins. Strings outside the language's ranges are still read
	 * past but stay null. The method returns null if the file can't be read; a parse error returns
	 * what was filled so far.
	 */
	public static String[] Load1DStringArray(String filename, int languageIndex)
	{
		int filelength;
		boolean isValidFile = true;
		DataInputStream is = null;
		byte[] dataBuffer = new byte[6300];
		String[] tempLocalizedStrings;
		
		//Attempt to read in the specified array from the text file
		try
		{
			// Open the text file
			is = new DataInputStream(ms_Main.getClass().getResourceAsStream(filename));

			// Read the text pack into memory
			for( int done, left = dataBuffer.length - (filelength = 0); (done = is.read(dataBuffer, filelength, left)) >= 0; filelength += done, left -= done) {}
			is.close();
		}
		catch(Exception exception)
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch(Exception exception2) {}

			isValidFile = false;
		}
		
		//if the contents of the file were loaded properly then process, assemble
		//and return the new string array
		if(isValidFile)
		{
			int ptr = 0;
			StringBuffer sb;
			tempLocalizedStrings = null;
			
			try
			{
				tempLocalizedStrings = new String[175];
				for (int i = 0; i < stringCount; i++)
					tempLocalizedStrings[i] = localizedStrings[i];
				
				for(int i = stringCount; i < 175; i++)
				{
					// Read in the string's length header
					int stringLength = (int)(dataBuffer[ptr] & 0xFF) << 8;
					stringLength += (int)(dataBuffer[ptr + 1] & 0xFF);
					ptr += 2;

					sb = new StringBuffer(stringLength);
					
					// Read the string data
					for(int j = 0; j < stringLength; j++)
					{
						// Maps signed bytes to 0 through 255, so byte -23 becomes character 233.
						char c = (char)(dataBuffer[ptr] >= 0 ? dataBuffer[ptr] : 256 + dataBuffer[ptr]);
						sb.append( c );
						ptr++;
					}
					
					// Keep the string only if its index falls in one of the language's ranges
					for(int ivec = 0; ivec < stringRanges[languageIndex].length; ivec++)
					{
						// A one-element entry matches exactly one index; language 0's entry for
						// 121 keeps only index 151.
						if(stringRanges[languageIndex][ivec].length == 1)
						{
							if(stringRanges[languageIndex][ivec][0] == i)
							{
								tempLocalizedStrings[i] = new String(sb);
								break;
							}
						}
						else if(stringRanges[languageIndex][ivec][0] <= i && stringRanges[languageIndex][ivec][1] >= i)
						{
							tempLocalizedStrings[i] = new String(sb);
							break;
						}
					}
				}
			}
			catch(Exception exception) {}
		}
		else
		{
			dataBuffer = null;
			Runtime.getRuntime().gc();
			return null;
		}
		
		dataBuffer = null;
		Runtime.getRuntime().gc();
		return tempLocalizedStrings;
	}
	
	/**
	 * Opening with create set means a missing store is created and then deleted. A
	 * RecordStoreException also counts as success, and only other exceptions return false.
	 */
	public static boolean deleteRecord(String recordName)
	{
		recordStore = null;

		try
		{
			recordStore = RecordStore.openRecordStore(recordName, true);
			if(recordStore != null)
			{
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordName);
				recordStore = null;
			}
			return true;
		}
		catch(RecordStoreException exception)
		{
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}
	
	/**
	 * Opens without creating, so a missing store throws and leads to a delete and a null result.
	 * An empty store is deleted and also gives null.
	 */
	public static byte[] readRecord(String recordName)
	{
		byte[] data = null;
		recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore(recordName, false);
			int i = 0;
			
			int recordCount = recordStore.getNumRecords();
			if(recordCount == 0)
			{
				recordStore.closeRecordStore();
				Main.deleteRecord(recordName);
				return null;
			}
			
			// Each pass overwrites data, so the record with the highest id in this 1-to-n sequence
			// is returned.
			for (i = 0; i < recordCount; i++)
				data = recordStore.getRecord(i + 1);
			
			recordStore.closeRecordStore();
		}
		catch(Exception exception)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch(Exception closeException) {}
			Main.deleteRecord(recordName);
		}
		return data;
	}
	
	/**
	 * Deleting first leaves the store with exactly one record. If dataLen exceeds the available
	 * space nothing is added, and the empty store is later deleted by readRecord.
	 */
	public static void writeRecord(String recordName, int dataLen)
	{		
		if (Main.deleteRecord(recordName))
		{
			recordStore = null;
			
			try
			{
				recordStore = RecordStore.openRecordStore(recordName, true);
				if (dataLen <= recordStore.getSizeAvailable())
					recordStore.addRecord(saveBuffer, 0, dataLen);
				recordStore.closeRecordStore();
			}
			catch(Exception exception)
			{
				Main.deleteRecord(recordName);
			}
		}
		else
			return;
	}
	
	
	/**
	 * Index 0 reads PT2 in the order saveGameData writes it: stage byte, choice 1, choice 0, then
	 * each name as a length byte and its bytes. It returns true only if the record exists. Index 2
	 * always returns true, and any other index returns false.
	 */
	public static boolean loadGameData(int index)
	{
		int i1 = 0;
		byte[] buffer;
		byte dataCount;

        if(index == 0)
		{
			buffer = readRecord("PT2");
			if (buffer != null)
			{
				GameMode.savedStage = buffer[i1++];
				GameMode.selectedChoices[0x1] = buffer[i1++];
				GameMode.selectedChoices[0x0] = buffer[i1++];
				dataCount = buffer[i1++];
				GameMode.playerNames[0x0]  = new String(buffer, i1, dataCount);
				i1 += dataCount;
				dataCount = buffer[i1++];
				GameMode.playerNames[0x1]  = new String(buffer, i1, dataCount);
				return true;
			} else {
				return false;
			}
        }
       
		if (index == 2)
		{
			buffer = readRecord("SYS");
			if (buffer != null)
			{
				// A SYS byte of 1 turns vibration on and any other value turns it off; with no
				// record the setting is left unchanged.
				GameCanvas.vibrationEnabled = false;
				if (buffer[0] == 1)
				{
					GameCanvas.vibrationEnabled = true;
				}
			}
			
			return true;
        }
		
		return false;
    }
	
	/**
	 * Each name character is written as its low byte only, so characters above 255 lose their
	 * upper bits.
	 */
	public static void saveGameData(int index)
	{
        int buffLen = 0;
        if ( index == 0 )
		{
			saveBuffer[buffLen++] = GameMode2.stageIndex;
			saveBuffer[buffLen++] = GameMode.selectedChoices[0x1];
			saveBuffer[buffLen++] = GameMode.selectedChoices[0x0];
			saveBuffer[buffLen++] = (byte)GameMode.playerNames[0].length();
			for (int i = 0; i < GameMode.playerNames[0].length(); i++)
			{
				saveBuffer[buffLen++] = (byte)GameMode.playerNames[0].charAt( i );
			}
			
			saveBuffer[buffLen++] = (byte)GameMode.playerNames[1].length();
			
			for (int i = 0; i < GameMode.playerNames[1].length(); i++)
			{
				saveBuffer[buffLen++] = (byte)GameMode.playerNames[1].charAt( i );
			}
			
			writeRecord("PT2", buffLen);
        }

        if(index == 2)
        {
            //Local storage
            if(GameCanvas.vibrationEnabled)
            	saveBuffer[buffLen++] = 1;
            else
            	saveBuffer[buffLen++] = 0;
            
            writeRecord("SYS", buffLen);
        }
	}
	
	/**
	 * Maps option numbers to inputs: 0 to 3 are the directions, 4 is the left soft key or fire, 5
	 * the right soft key, 6 fire, and 7 to 10 the number keys 7, 9, 1 and 3. Any other number
	 * returns false.
	 */
	public static boolean isActionPressed(int menuOption, boolean clearKeystate)
    {
        boolean keyState = false;
        
        switch(menuOption)
        {
	        case 0:
	        	keyState = GameCanvas.consumeGameAction(Canvas.UP, clearKeystate);
	            break;
	        case 1:
	        	keyState = GameCanvas.consumeGameAction(Canvas.DOWN, clearKeystate);
	            break;

	        case 2:
	        	keyState = GameCanvas.consumeGameAction(Canvas.LEFT, clearKeystate);
	            break;
	        case 3:
	        	keyState = GameCanvas.consumeGameAction(Canvas.RIGHT, clearKeystate);
	            break;
	        case 4:
	            // The soft key is checked first, so fire is not consumed when the soft key is
	            // pressed.
	            return GameCanvas.consumeSoftKey(0, true) || GameCanvas.consumeGameAction(Canvas.FIRE, clearKeystate);

	        case 5:
	            keyState = GameCanvas.consumeSoftKey(1, true);
	            break;
	        case 6:
	        	keyState = GameCanvas.consumeGameAction(Canvas.FIRE, clearKeystate);
	            break;
	            
	        case 7:
	            keyState = GameCanvas.consumeKey(Canvas.KEY_NUM7, clearKeystate);
	            break;
	        case 8:
	            keyState = GameCanvas.consumeKey(Canvas.KEY_NUM9, clearKeystate);
	            break;
	            
	        case 9:
	            keyState = GameCanvas.consumeKey(Canvas.KEY_NUM1, clearKeystate);
	            break;
	        case 10:
	            keyState = GameCanvas.consumeKey(Canvas.KEY_NUM3, clearKeystate);
	            break;
        }
        
        return keyState;
    }
}
