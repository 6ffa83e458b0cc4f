/*
 * Runs the game as a MIDlet and drives the screens around it: startApp loads Ultima3.gbc into a
 * GBCanvas at once, while the main menu, cartridge list, suspended-game list, settings form, log
 * and help screens are built on demand. All of these screens report to the one commandAction
 * handler, which tells them apart by command label and source Displayable; "Return" goes back to
 * the loaded canvas, or to the main menu when none is loaded. The static fields rotations,
 * lazyLoadingThreshold, suspendCounter and suspendIndex are shared with other classes, and changes
 * made here are followed by GBCanvas.writeSettings. The static entry points log, showLog, showHelp
 * and addSuspendedGame rely on startApp having set display and instance first. Suspended games are
 * record stores named "s" plus an id held in suspendIndex.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet itself and also the CommandListener for every screen it creates, so each command on
 * the main menu, lists, log, settings and help forms arrives in commandAction on this object.
 */
public class Ultima3
extends MIDlet
implements CommandListener
{

    public static final boolean debug = false;

    /**
     * Number of quarter turns for the display. The settings form masks input with & 3, so values
     * saved there lie in 0..3.
     */
    public static int rotations = 0;
    /**
     * Upper bound, in 16 kB banks, offered in the settings form as the number of banks to load.
     * Saving the form raises any value below 20 to 20; the default before settings are read is 64.
     */
    public static int lazyLoadingThreshold = 64;
    /**
     * Next number used to build a suspended-game id. Duplicate takes its current value and then
     * increments it, so each duplicate gets a new leading number.
     */
    public static int suspendCounter = 1;
    /**
     * Ids of suspended games, in the order shown by the resume list. Each id also names a record
     * store, "s" + id. It is replaced by a new array on every add or delete, never edited in
     * place, and its length decides whether "Resume Game" appears in the main menu.
     */
    public static String[] suspendIndex = new String[0];

    /**
     * Rebuilt by mainMenuAction on each visit. The settings Save handler returns here, which works
     * because Settings can only be opened from this menu.
     */
    private List mainMenu;
    /**
     * Static so that the static showLog and showHelp can switch screens. It is null until startApp
     * runs.
     */
    private static Display display;
    /**
     * The running game canvas, or null. "Return" uses it to decide between going back to the game
     * and going to the main menu. unloadCart clears it, and a failed constructor call leaves the
     * previous value in place.
     */
    private GBCanvas gbCanvas;
    /**
     * Built once from /carts.txt and then reused. It is reset to null only when reading that file
     * fails.
     */
    private List cartList;
    /**
     * Recreated by resumeGameAction each time, so its positions line up with suspendIndex at that
     * moment. Delete and Duplicate use its selected index straight into suspendIndex.
     */
    private List suspendList;
    /**
     * Recreated each time Settings is chosen. commandAction recognises its Save command only by
     * this Displayable.
     */
    private Form settingsForm;
    /**
     * These three fields are read back by the settings Save handler and are only valid after the
     * settings form has been built.
     */
    private TextField frameSkipField;
    private TextField rotationField;
    private TextField loadThresholdField;
 

    /**
     * One log form for the whole run. Every log call appends to it, so earlier messages stay
     * visible.
     */
    private static Form logForm = new Form("Log");
    /**
     * Holds the last non-null string passed to log, so other code can read the latest message
     * without scanning the form.
     */
    public static String lastLog = "";
    /**
     * Replaced by a new list on every visit to the help menu. commandAction matches selections
     * against the current list by identity.
     */
    private static List helpList = new List("Help Menu", List.IMPLICIT);
	/**
	 * Replaced by a new Form on every help topic, so entries from a previous topic never pile up.
	 */
	private static Form helpForm = new Form("Help Item");


    /**
     * Set on the first startApp. showLog and showHelp register it as their screens' listener, so
     * commands on those screens reach commandAction.
     */
    private static Ultima3 instance;

    public Ultima3() {
    }


    /**
     * Runs the one-time setup in order: record the instance and Display, add the log's Return
     * command, call GBCanvas.readSettings, then open Ultima3.gbc as the game. Settings are read
     * before the canvas is built, so the canvas is created after those values are loaded.
     */
    public void startApp() {
        // Called again when the app resumes from a pause; the screens and the running game stay
        // as they were.
        if(instance == this) return;
        // Must come before anything that calls showLog or showHelp, because both hand this
        // instance to setCommandListener.
        instance = this;
        display = Display.getDisplay(this);
        // Added here and not in showLog, because the guard above makes this run only once; adding
        // it on each showLog would repeat the command.
        logForm.addCommand(new Command("Return", Command.BACK, 1));
        // Called before the canvas is created, so the settings fields above are set by the time
        // the game starts.
        GBCanvas.readSettings();
        try {
            log("Loading Ultima3.gbc....");
            // Starts the bundled game file directly, skipping the main menu. The false flag is the
            // same one the cartridge list passes for a normal selection.
            gbCanvas = new GBCanvas(this, "Ultima3.gbc", false);

            display.setCurrent(gbCanvas);

        } catch(Exception e) {
            // On failure, gbCanvas stays null, so the log's Return leads to the main menu instead
            // of a game.
            log("newgame error:");
            log(e.toString());
            showLog();
        }
    }

    public void pauseApp() {
    }

    /**
     * Empty; the Exit entry calls it with true just before notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
    }
    /**
     * Shows the shared log form. The listener is set again on each call so the log's Return
     * command always reaches this instance's commandAction.
     */
    public static void showLog() {
        logForm.setCommandListener(instance);
        display.setCurrent(logForm);
    }
   
    /**
     * Names the help screen that showHelp builds next. Both "Menu" (the start value) and "Help
     * Menu" (the label of the forms' second command) select the topic list; otherwise it holds the
     * text of a topic list entry.
     */
    public static String helpSelected = "Menu";
    /**
     * Builds and shows the screen named by helpSelected, either the topic list or one topic form.
     * Each topic form gets a picture from /help, a block of text, a Return command and a Help Menu
     * command, with this instance as listener. Return goes to the game or the main menu, while
     * Help Menu sets helpSelected and calls back into this method. A value that matches no branch
     * changes nothing on screen.
     */
    public static void showHelp()
    {
    	// The two accepted names: the start value "Menu" and the label of the topic forms' "Help
    	// Menu" command, which commandAction copies here.
    	if (helpSelected.equals("Menu") || helpSelected.equals("Help Menu"))
    	{
    		// A fresh list each time. commandAction compares the sending Displayable with
    		// helpList, so the field must hold the list now on screen.
    		helpList = new List("Help: Menu", List.IMPLICIT);
    		// Each entry's text must match one of the branch strings below exactly, because
    		// commandAction copies the selected text into helpSelected and this method dispatches
    		// on it.
    		helpList.append("The story", null);
    		helpList.append("Create a character", null);
    		helpList.append("Commands", null);
    		helpList.append("Cleric spells", null);
    		helpList.append("Wizard spells", null);
    		helpList.append("Sosaria Map", null);
    		helpList.append("Tips", null);
    		// Return leads back to the game canvas if one is loaded, otherwise to the main menu;
    		// this list has no Help Menu command of its own.
    		helpList.addCommand(new Command("Return", Command.BACK, 1));  
    		// Without this, selecting an entry would not reach commandAction and the list would do
    		// nothing.
    		helpList.setCommandListener(instance);
    		
    		display.setCurrent(helpList);
    	}
    	else if (helpSelected.equals("The story"))
    	{
    		// The title reuses the topic name, so the form heading matches the list entry that was
    		// chosen.
    		helpForm = new Form("Help: " + helpSelected);
    		// If the picture cannot be loaded, the error is only printed and the text below is
    		// still added, so the topic still opens without its image.
    		try {
    			helpForm.append(Image.createImage("/help/story.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
            // Each StringItem pairs a short label with its body text.
            helpForm.append(new StringItem("With the fall ", "of Mondain and Minax, peace had flowed like molten honey around all of Sosaria. Everywhere, Lord British's subjects were happy and prosperous. A great cancer had been exorcised from the world body. The People were cleansed again, and there was much rejoicing in the towns. Even the Orcs had disappeared from sight after the fall of Minax's castle, as chronicled in Ultima II. Twenty years the peace lasted. Twenty years is also the time needed for an infant to become a person.")); 
            helpForm.append(new StringItem("From the ruins ", "of Minax's castle has come several fragments of a manuscript which hints at a dark secret. There appears to have been an unholy alliance between Mondain and his young apprentice, Minax. Something had fructified from that union. But whether that something was of Man, Monster, or Daemon, the manuscript fragments were eerily silent. What had become of that hell-born prodigy? No clues existed.")); 
            helpForm.append(new StringItem("Time passed", ", and the omens began to be troubled. Comets clashed across the sky and rumbles were heard deep in the ground. Then one day, in a fiery birth of molten lava, an island rose up in the middle of the ocean. None could approach it for the heat and steam were too great. Some drunken sailors claimed to have had a glimpse of the island when the steam was momentarily blown away by a strong wind. They swore that a castle existed in the middle of that inferno, but thou knows how reliable is the word of a drunken sailor.")); 
            helpForm.append(new StringItem("Then, the sweet", " flowing rhythm of country life was shattered. Orc drums began to pulsate through the hills and mountains, and the horrible raids began. The outlying settlements all moved in to the safety of the village fortresses. Shortly thereafter, a Pirate Fleet appeared suddenly, and commerce was swept from the seas. An evil power was rising in the West, and all the earth groaned to its flexing. When tales emerged that the Great Earth Serpent had risen from its long slumber at the bottom of the ocean, people began to cry that the End of the World was at hand.")); 
            
            helpForm.append(new StringItem("Lord British ", "sent his most trusted and talented advisors out to uncover the facts behind these wild rumors. Weeks passed, then a shattered man was found wandering in the groves outside the castle. Some terrible sight had blasted his reasoning. He just kept repeating, 'From the depth of Hell ... He comes for vengeance.' What he/she/it was, remained unclear. The spread of its evil powers, however, was very clear. Lord British sent out a Call for all of the Heroes of the People to rally. That is why thou art here today. Thou heard the Call and answered it.")); 
           
            helpForm.append(new StringItem("Thy task ", "before thee is not easy. Evil walks the land openly attacking all travelers. Thou and thy companions will need to grow stronger rapidly if thy Party is to survive. Seek among the ancient paths for long forgotten Truths and powers.")); 
           
            helpForm.append(new StringItem("One possible clue", " as to the identity of thy nemesis has been discovered. A derelict merchant ship was recently towed into port. No crewmen were aboard, alive or dead. Everyone had vanished, as if plucked by some evil force off the boat. The only thing found was a word written in blood on the deck:")); 
            helpForm.append(new StringItem("E X O D U S ", "...")); 
          
        	
    		// Type BACK with priority 1 matches the other Return commands, so commandAction
    		// handles all of them with the same "Return" label branch.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		// The label "Help Menu" is what commandAction checks for; it becomes helpSelected and
    		// takes the user back to the topic list.
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		// The form is new, so its listener has to be set again here.
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}
    	else if (helpSelected.equals("Commands"))
    	{
    		// Same steps as the story topic: new form, picture, entries, then the Return and Help
    		// Menu commands.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/commands.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
        // One StringItem per game command, with the command word as the label and its description
        // as the text.
        helpForm.append(new StringItem("Attack: ", "Attempts to damage foe with ready weapons. Must be followed by indicating the direction for the attack.")); 
        helpForm.append(new StringItem("Board: ", "Mount a horse or board a frigate.")); 
        helpForm.append(new StringItem("Cast: ", "Cast a magic spell. Must be followed by the player number (except during combat), spell type (w/c) when needed, and the spell letter.")); 
        helpForm.append(new StringItem("Descend: ", "Climb down a ladder to the next lower dungeon level.")); 
        helpForm.append(new StringItem("Enter: ", "Enter a town, castle, dungeon, or other landmark.")); 
        helpForm.append(new StringItem("Fire: ", "Discharge a ship's cannons (after boarding) in direction indicated.")); 
        helpForm.append(new StringItem("Get: ", "Open chest. Must be followed by the number of the player who will search for traps, open the chest, and acquire its contents.")); 
        helpForm.append(new StringItem("Hand: ", "Equipment between two players Trades equipment. Followed by prompts to determine what is to be exchanged.")); 
        helpForm.append(new StringItem("Ignite: ", "Lights a given player's torch.")); 
        helpForm.append(new StringItem("Join: ", "Gives all gold in party to player indicated.")); 
        helpForm.append(new StringItem("Klimb: ", "Climb up a ladder in a dungeon.")); 
        helpForm.append(new StringItem("Look: ", "Identifies an object in a specified direction.")); 
        helpForm.append(new StringItem("Modify: ", "Exchanges the positions of any two players within the party.")); 
        helpForm.append(new StringItem("Negate: ", "Stopstime for all outsideof the party. Requires a special item.")); 
        helpForm.append(new StringItem("Other:", " Enter any command desired during game play.")); 
        helpForm.append(new StringItem("Peer: ", "Shows players a bird's-eye view of a town, castle, dungeon level, or the outside world. One viewing per gem.")); 
        helpForm.append(new StringItem("Save: ", "Use command to save your progress. You can resume the game from this point.")); 
        helpForm.append(new StringItem("Ready: ", "Equip yourself with a specific weapon for use in combat.")); 
        helpForm.append(new StringItem("Steal: ", "Use to steal chests from behind store counters. Success depends on skill.")); 
        helpForm.append(new StringItem("Talk: ", "Use to talk to townspeople or trade with merchants.")); 
        helpForm.append(new StringItem("Unlock: ", "Open doors if you have the key. Must be followed by direction to door and the player whose key is to be used. One use per key.")); 
        helpForm.append(new StringItem("Potion: ", "Drink a Potion. Requires a special item.")); 
        helpForm.append(new StringItem("Wear: ", "Armor Outfits player with specified armor if owned.")); 
        helpForm.append(new StringItem("X-it: ", "Leave behind or dismount your current transport and travel on foot.")); 
        helpForm.append(new StringItem("Yell: ", "Allows player to yell anyword desired.")); 
        helpForm.append(new StringItem("Ztats: ", "Displays your vital statistics, possessions, and spells.")); 
        helpForm.append(new StringItem("Cancel: ", "one game turn without taking any action. Food is consumed.")); 


    		// Without these commands the form would have no way back to the topic list or the
    		// game.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}
    	else if (helpSelected.equals("Sosaria Map"))
    	{
    		// The map topic consists of the picture only; if loading it fails, the form shows
    		// nothing but its two commands.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/map.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
    		// The same two commands as the other topics, so navigation from the map works the same
    		// way.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}
    	else if (helpSelected.equals("Cleric spells"))
    	{
    		// The cleric topic mixes StringItems, each headed by a spell name and its cost in
    		// magic points, with plain strings added through append(String) for the following
    		// paragraphs.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/cleric.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
    		// The first item holds the book's opening, before the spell entries start.
    		helpForm.append(new StringItem("Know ye that the Ancient Liturgy of Truth ", "hath been in the care of our sect for 3,000 years. Never, through the passing of each generation, hath our sacred custodianship been betrayed. We now enjoin thee, guard well the secrets held within these pages. For thee, they shall be an immeasurable blessing, but if they are revealed to one of the unenlightened, great harm could befall him. The proper use of the supplications contained within this manuscript will be thine aid in combating the evils of this world.")); 
    		// Form.append(String) adds a plain text item; these entries have no label.
    		helpForm.append("\rThe supplications herein are listed in ascending order of power. Most of them will be unusable until thou hast trod many paths and gained great wisdom. If thou dost devote thy whole being to these Truths, the power to perform actual miracles will be granted thee. As thou art exalted enough to be close to the One, the power even over life and death may be thine. Take heed that dost not use these precious gifts in a frivolous manner, but for the betterment of the order.");
    		helpForm.append("\rReceive now my blessing through the dark veil of time. Know always that within thyself Truth was discovered, and that this Truth forms the basis of unyielding power.");
    		helpForm.append("\r-- The prophet Alizarkanon ");
            // Spell entries run in ascending cost, 0 MP up to 75 MP in steps of 5, each followed
            // by its descriptive paragraphs.
            helpForm.append(new StringItem("Pontori (0 MP) ", "Evil takes many forms throughout Sosaria, and some of the most evil are the Undead. Skeletons, and ghouls, and zombies roam free in dungeons, and open terrain. Although they are formidable opponents in battle, there is a basic weakness in their essence. These servants of evil are vestiges of former living beings now inhabited by an evil force.")); 
    		helpForm.append("\rIf thou should encounter undead creatures, raise thy ankh of Truth before them. If thou dost stand strong in the spirit of Good, evil shall be dispelled from their begins and only their rotting corpses shall remain.");
            helpForm.append(new StringItem("Appar Unem (5 MP) ", "Often the chest which thou shalt find along thy journeys will contain a trap, the intent of which is to injure thee an thy party. Since thou dost have the innate ability to know the true nature of evil, thou can overcome this difficulty.")); 
    		helpForm.append("\rTo open a chest with no risk of harm to thyself or thy party, pour a few drops of holy water into the lock and invoke the aid of the One who is all Truth by raising the holy ankh over the chest. It will open freely and allow thee to grasp its inner treasures.");
            helpForm.append(new StringItem("Sanctu (10 MP) ", "Thy powers for healing will be often needed. The healing of minor wounds can be accomplished with this simple supplication. Through the channel which thy selfless devotion creates in thee, Truth and forces of Good can act directly in this world.")); 
    		helpForm.append("\rMerely lay thy hands upon the one who is to be healed, and his wounds will be mended beneath thy touch. In the beginning thine ability will be limited, but with thine other powers, thy capacity to act as a healer will grow and be strengthened by experience.");
            helpForm.append(new StringItem("Luminae (15 MP) ", "The powers of the thine enlightenment shall gradually unfold before thee. Resting at thy hand is the ability to enchant objects in a manner which will make them glow. Whilst holding thy staff aloft, repeat the name of this enchantment. Doing so, the power of the Truths within thee will cause thy staff to glow with a soft blue light.")); 
    		helpForm.append("\rRealize, however, that his light will not be long sustained. For the power brought through thee unto thy staff will slowly radiate away and soon will dim and fade.");
            helpForm.append(new StringItem("Rec Su (20 MP) ", "Part of thine enlightenment is the realization that there are no boundaries. When this truth is known unto thee, the material world is far less limiting than ordinarily supposed.")); 
    		helpForm.append("\rAs thou descendeth deeper and deeper into the bowels of the earth, thou shall likewise be descending into greater evil. Being thyself of a good nature, this tends to give thee a natural buoyancy, as if in water. Speak the name of this supplication whilst touching thy staff to the ceiling of a dungeon passage. This will cause the ceiling to become translucent; thee an thy party will freely float to the next higher dungeon level.");
            helpForm.append(new StringItem("Rec Du (25 MP) ", "The range of thine ability for spiritual movement is not limited to ascension. Far below the earth's surface, and far below the deepest recesses of the deepest dungeon, flow the molten streams and rivers which feed the earth's core. Here also resides The Great Evil. Due to thy natural buoyancy, downward travel is somewhat more difficult and less desirable than upward. If thou must descend into evil, speak the name of this supplication whilst tapping thy staff upon the floor. The floor will become translucent; thee and thy party will slowly to the next lower dungeon level."));

            helpForm.append(new StringItem("Lib Rec (30 MP) ", "This is the most difficult of the spiritual movements. The planar motion allowed here must begin within a dungeon chamber.")); 
    		helpForm.append("\rLib Rec differs from the two previous supplications in the following way: Instead of the earth allowing thy physical form to pass, now thy form itself shall become translucent. As thou dost fade in one location, thou shalt slowly appear in another.");
    		helpForm.append("\rTo initiate this motion, speak the name of this invocation whilst circling thy staff above thy head. As thou stoppeth the spinning staff, so wilt thy journey stop.");
            helpForm.append(new StringItem("Alcort (35 MP) ", "Alcort is a specialized form of healing. Poison is a horror all beings fear, for with it comes almost certain death. Only with the assistance of the divine power can thou halt the ravages of this great evil.")); 
    		helpForm.append("\rWith thy touch, the poison coursing in the veins of thy companion shall be transformed into a life-giving fluid which soothes the body and brings peace unto the soul. ");
    		helpForm.append("\rThou can rest confident that thou hast delivered one from the grasp of poison. This power has been promised by the One whose covenant has never been broken.");

            helpForm.append(new StringItem("Sequitu (40 MP) ", "Occasionally during journeys unto the lower depths of the subterranean, thy party may encounter great peril. This could be the death or near death of a party member, starvation besieging thy entire party, or becoming lost with little hope of finding thy way.")); 
    		helpForm.append("\rThis supplication is the beseechment of the greater Truth to aid the weary traveler is escaping this rocky tomb. If thou raiseth thy holy ankh into the air and cryeth out the name of this invocation, thee and they companions shall rise forth from the depths, guided by the divine Truth unto the Sosarian surface.");
            helpForm.append(new StringItem("Sominae (45 MP) ", "Thine enlightenment hath expanded and will continue to unfold like the star-filled heavens above.")); 
    		helpForm.append("\rThe first light which thy Truth created for thee was wondrous indeed, and luminance of this sort will continue to be of great service to thee. Yet in order to fulfill some greater needs, more enduring illumination is required.");
    		helpForm.append("\rIf thou dost now meditate on this enchantment, thine entire self will radiate with the light of Truth. Know that even this light cannot be sustained indefinitely, for it doth draw from thine own inner force.");

            helpForm.append(new StringItem("Sanctu Mani (50 MP) ", "The grasses have grown and seeded many times since thy journey began. Thou hast trod many paths and gained much wisdom. Thou hast now the power to perform actual miracles. To take one who has been shredded by an opponent's sword, quivering on the threshold of death, and restore him to life; this miracle is now thine.")); 
    		helpForm.append("\rPrepare a small tin of fine scented oil and ask that it be blessed with the perfection and holiness of Truth. Anoint the wounds with the oil, allowing it to penetrate deeply. Before thine eyes, the flesh will draw together and be restored, and the blood will once again begin to flow through his veins.");
            helpForm.append(new StringItem("Vieda (55 MP) ", "If thou should lose thy way, either in the gloomy crevices of a dungeon, or in a dark forbidding forest, the miracle of Vieda light thy way. Meditate on thy need for guidance for a goodly time, and when thou dost feel sufficiently purified, rub a small quantity of Holy water onto thine eyelids.")); 
    		helpForm.append("\rIf thou hast meditated sufficiently, the greater Truths shall miraculously unfold before thine eyes. Whether thou art in a dungeon or on the surface, a vision of thy current surroundings will come to thee.");
            helpForm.append(new StringItem("Excuun (60 MP) ", "Occasionally thee and thy companions will be set upon by creatures of great might and evil. Opposing these foes can be a difficult task at best. The liturgy of Truth provides also for this need.")); 
    		helpForm.append("\rShould thy party encounter an evil foe of great strength, thou may wish to call upon the miracle of Excuun. By holding the holy ankh of Truth in the direction of thy foe and speaking the name of this great miracle, thou can direct the pure light of the holy force of Truth at thy foe, and the life within one of thy foes shall cease.");
            helpForm.append(new StringItem("Surmandum (65 MP) ", "Thine enlightenment hath led thee to step beyond almost every limitation of this earth. It is now within thy power to step into the realm of death and draw one who has been there engulfed back into the world of life.")); 
    		helpForm.append("\rRelease thy spirit and allow it to venture into the very shadow of death, touching the spirit of the one who slumbers there. Lend thy poor companion back from the shadow of death and life will once again be his. If, however, thy companion's strength of will is not strong enough to make the return journey, the backlash from this failed miracle will turn his body to ashes.");
            helpForm.append(new StringItem("Zxkuqyb (70 MP) ", "The letters which head this page represent the seven words of anti-creation. They are the words which release the fury of Truth upon the world. No entire word is ever written, for should even the letters which represent their sounds be brought together on a page, the release of power would cause destruction of untold magnitude.")); 
    		helpForm.append("\rIf thou should encounter a situation so evil as to require their use, speak them softly only to the air beside thee. Most of thy foes will be struck down with a force so strong it will end this life, and all other potential lives within them.");
            helpForm.append(new StringItem("Anju Sermani(75 MP) ", "Once a body hath turned to ash, the soul which once inhabited it is sent on to its next life. It, therefore, takes a miracle of enormous magnitude to reclaim it.")); 
    		helpForm.append("\rRealize first that the spirit must leave another body and another life in order to return to thee. If thou perceives that the need for the return of thy companion is so great as to be willing to give five marks of thy wisdom in sacrifice, then beseech the One who is Truth and Wisdom. Allow a tear from each of thine eyes to fall upon the ashes. As thy tears mix with the ashes, so shall they reconstitute thee, and life shall be restored.");
    		
    		// Added after all the text, like every other topic form.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	 
    		display.setCurrent(helpForm);
    		
    	}
    	else if (helpSelected.equals("Wizard spells"))
    	{
    		// The wizard topic is laid out like the cleric topic: picture, opening text, then
    		// spell entries with cost and incantation lines.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/wizard.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
    		// The opening passage of the book, placed before the first spell entry.
    		helpForm.append(new StringItem("Welcome O Pilgrim, ", "take up and guard this book of Amber runes; It contains the tools of thy new power. No longer art thou Initiate of the Fifth Circle. Thine old book of jade runes holds no power here. Surviving the spiritual transfiguration of Great Stygian Abyss hath earned for thee the Mantle of Adept of the Sixth Circle. Few indeed have the strength or skill to cross the abyss.")); 
    		helpForm.append("\rStudy and user wisely the powerful knowledge contained herein. Their careful use will enable thee to succeed in any quest. Squandering their strength will bring about thy ruin. May thou live and grow wise in interesting times!");
    		helpForm.append("\r-- The Druid Selzhanik, Arch Mage, keeper of the Ninth Circle.");
            // From here each labelled item names a spell and its cost, and the plain strings after
            // it hold its text and chant lines.
            helpForm.append(new StringItem("Repond (0 MP) ", "There was a time, long ago, when the lands were free of the wretched creatures known as Orcs, Goblins and Trolls. These creatures did not evolve naturally, but rather are the magical mutations performed by demented magicians. Now these creatures have prospered through many generations and their horrors are well known.")); 
    		helpForm.append("\rHave with thy person a staff of Yew, preferably cut from a hard and fine-grained sapling. If Orcs, Goblins or Trolls threaten thy party, raise thy staff before them and speak the name of this rune of despelling. By casting this Rune, thou shalt be attempting to despel the magic which is part of their inner being.");
            helpForm.append(new StringItem("Mittar (5 MP) ", "Place upon thy palm and close in a strong fist any small projectile of wood or stone. Strike it once upon thy breast, while chanting the incantation of Mittar:")); 
    		helpForm.append("\rManji Mula Levi Mittar Nopsen Alum Cavi");
    		helpForm.append("\rHurl this talisman toward thine enemy. Magic in the form of a shimmering sphere of iridescent light will spring from thy hand to strike thy foe. The magic contained therein will enter his body and disrupt his life force.");
            helpForm.append("\rDepending on the skill and concentration invested in its conjuring, this spell can deliver the blow of an insolent child or a stalwart knight.");
            
            helpForm.append(new StringItem("Lorum (10 MP) ", "Before entering any dungeon, cave, or even houses with unsteady lanterns, be sure that thou hast prepared a goodly supply of Lorum dust. This is easily done by collecting the fine dust from a spider's bath which has been warmed by strong sun for many hours. Gather the dust into a chamois bag and seal the sun's energy within it by singing these words:")); 
    		helpForm.append("\rObrey Uricom Obla Sum");
    		helpForm.append("\rTo release the energy, chant these same words in reverse order and cast a small portion of dust into the air. A warm, soft, light of short duration will be produced.");
            helpForm.append(new StringItem("Dor Acron (15 MP) ", "Very useful when one desires to bypass a particularly bothersome portion of a dungeon. Dor Acron is cast with the aid of the left forepaw of a badger. Store the paw with care, for if it is damages in any way which would have hindered the badger's movement, they way will be similarly impeded. ")); 
    		helpForm.append("\rHaving made these preparations, when thou desires to enact the augury, gather thy party into a ring. While holding the paw, chant this ancient rhyme:");
    		helpForm.append("\rLiedlan Spulger Idskrin");
    		helpForm.append("\rGruen Beast Trentle Ban");
    		helpForm.append("\rWhen this spell is cast, the mage and his companions will be transported to the next lower level of inhabitation.");
            helpForm.append(new StringItem("Sue Acron (20 MP) ", "This rune is closely related to Dor Acron, direction being the only difference in effect. In this case the dried wing of a bird is needed. The bird must be shot through the breast with an arrow whilst in flight. Thread the wing on a leather thong and tie it to the tip of thy staff.")); 
    		helpForm.append("\rOnce again, gather thy party into a ring a while holding the wing intone this verse magical movement:");
    		helpForm.append("\rLiedlan Spulger Idstrin");
    		helpForm.append("\rFaun Beast Fentri Chem");
    		helpForm.append("\rAs the words are chanted thy party will be lifted through the floor above thee to the dungeon's next higher level.");


            helpForm.append(new StringItem("Fulgar (25 MP) ", "this incantation is a powerful weapon in battle. It requires a golden rod wrapped with iron and a vial of magical water collected from a meadow pond at the very moment lightning touches its surface. Keep the vial sealed until battle is nigh. Then touch the rod to the vial and level it at thy foe whilst shouting these words:")); 
    		helpForm.append("\rFlamin Fleetis Pondi");
    		helpForm.append("\rAll of the energy will be conducted through the golden rod, and a fiery ball will spin a searing path toward thine enemy. It will unfailingly strike him with a force strong enough to kill most common men and cause great damage to beasts of mightier strength.");
            helpForm.append(new StringItem("G. Dag Acron (30 MP) ", "this incantation requires that a pattern of rays extending from a common origin be drawn on the ground whilst the following chant is recited:")); 
    		helpForm.append("\rDag Fulnus Acron");
    		helpForm.append("\rFrieda Acron Boont");
    		helpForm.append("\rAs each ray is drawn, a member of thy party will disappear and then with the final stroke thee too shall vanish. In the next moment at some random location on the terrestrial plane, each of the members of thy party and finally thyself will appear.");
    		helpForm.append("\rThis rune can only be used on the Sosarian surface. It will always take thee someplace, but thy destination is a matter of speculation.");
            helpForm.append(new StringItem("Mentar (35 MP) ", "In order to cast this most terrifying spell, an oak gall must be collected of the sort most often found on ancient trees in dark and gloomy forest folds. Dip the oak gall in molten wax while chanting this verse from the tome of Mentar: ")); 
    		helpForm.append("\rZanbar Leechen");
    		helpForm.append("\rCerdi Mentar");
    		helpForm.append("\rThen, when battle is upon thee, crush the oak gall within thy hand. As the gall collapses, a blue ball of screaming horror will fly toward thine enemy. It will invade his mind, and irreparably corrupt his mental process, in direct proportion to thine own intelligence.");
            helpForm.append(new StringItem("Dag Lorum (40 MP) ", "this spell is similar in effect but more enduring than Lorum. Place a golden dagger in strong sunlight until it is hot enough to burn skin. Then scrape it heavily against a stone until a golden dust is produced. As the dust collects on the stone, chant these words and gather the dust into a silken bag. ")); 
    		helpForm.append("\rObrum Urica Obla Sum");
    		helpForm.append("\rUrica Mani Sum Levi");
    		helpForm.append("\rWhen the need for extended illumination arise, hold the silken bag and shake it. A small portion of the dust will release its energy in the form of an enduring, golden, shimmering light. ");
            helpForm.append(new StringItem("Fal Divi (45 MP) ", "The ability to cast a clerical spell is a great power indeed. Fal Divi will open before thee a tremendous range of power otherwise inaccessible to the sixth circle. The performance of this invocation is not a simple task, and often does not succeed. ")); 
    		helpForm.append("\rSprinkle thy body with holy water and slowly chant the prayer of Fal Divi: ");
    		helpForm.append("\rFal Divi Dom Mi Nea");
    		helpForm.append("\rFal Divi Requi Sem ");
    		helpForm.append("\rRefer to the Cleric Book and do as the spell therein requires. If this prayer is properly chanted, unto thee will come the power to use any of the supplications of the Clerics Book. ");
    		helpForm.append("\rBeyond this page lie the advanced spells of the Sixth Circle. Do not venture too soon into the dark range of these spells. Until thou hast not only conquered the Abyss, but also can use its power at thy will, the force of these runes will be beyond thy skill. ");
    		helpForm.append("\rWhen the shadow of death has grown familiar to thy sight and thou hast learned the mastery of magic, then at last these spells will be thine. ");
    		helpForm.append("\rBefore these spells thy foes will cower, but take heed to use them wisely, for they shall be earned at great expense. ");
            helpForm.append(new StringItem("Noxum (50 MP) ", "This spell is the first of the multi-pronged attacks, and can be of great aid when thou art attached by a large band of formidable foes. ")); 
    		helpForm.append("\rWhen the two moons of Sosaria are new, travel to the entrance of the dungeon of fire. Gather some of the volcanic ash which is abundant there. On the same night, mix this with herbs of cinnamon and ginseng in equal proportion. ");
    		helpForm.append("\rThe use of this magical mixture requires that thou speak the Rune of Noxum before hurling the ashen mix toward thine enemies. ");
    		helpForm.append("\rNoxum Menton");
    		helpForm.append("\rLanu Flama ");
    		helpForm.append("\rAs thou dost, it will catch flame and rush at thy foes, thwarting each with a devastating blow. ");
            helpForm.append(new StringItem("Decorp (55 MP) ", "The sun hath made its consecutive cycles and thou hast gained great experience in magic. Thy skill and power have now reached the sphere of direct magical determination. ")); 
    		helpForm.append("\rWith the intonation of this spell, thou dost draw on the magical force of all life and focus it upon thy foe. ");
    		helpForm.append("\rSing the song of Decorp and the air will shake with the roar of magic rushing to thy command. Upon whomever thou shalt indicate, the Magic shall descend, and their life shall be extinguished - always and completely. ");
    		helpForm.append("\rNon Crono Di Vani");
    		helpForm.append("\rPas Numen Ti Soni ");
            helpForm.append(new StringItem("Altair (60 MP) ", "Until this time thou hast enacted thy Runic power to bring magic into this world. Now, as an advanced Adept of the Assembly of the Sixth Circle, thou may use the magic of this world to move beyond it. ")); 
    		helpForm.append("\rFirst, gather a fistful of sand, and while repeating the enchantment of Altair, let it flow from thy hand onto the ground. ");
    		helpForm.append("\rAlt Man Ful Minar");
    		helpForm.append("\rLae Fin Crim Bontair");
    		helpForm.append("\rAs it falls, time itself will slow and finally stop, allowing thy party to move freely in the suspended state. The world will be temporarily frozen and at the mercy of thy will. ");
            helpForm.append(new StringItem("Dag Mentar 65 ", "Dag Mentar is a powerful multi-pronged conjuration that will wreak havoc among thy foes in a manner worthy of its advanced rating. On the darkest night of the summer, trap an owl, old and wise. Sacrifice the owl upon a stone altar, keeping only its eyes. Enchant them with the following verse: ")); 
    		helpForm.append("\rFendi Mentar Divi");
    		helpForm.append("\rCrembi Mentar Boni ");
    		helpForm.append("\rWhen battle is nigh, repeat the stanzas until the heaviness of magic in the air becomes oppressive to the labor of thy lungs. Smash the eyes between thy hands. Thy foes will be struck a savage blow with damage directly related to thine intelligence. ");
            helpForm.append(new StringItem("Necorp (70 MP) ", "On the night of a full moon, acquire the liver of one who is dying of the black rot. Hang the organ deep within the forest to dry, and allow six fortnights and a day to pass. Grind it into fine powder while chanting these words: ")); 
    		helpForm.append("\rDon Corpus Mieda Futz");
    		helpForm.append("\rRieda Don Nemi ");
    		helpForm.append("\rStore the powder in several small vials. When the need arises, throw a vial above the heads of thine enemy's party. It will magically shatter, releasing the loathsome rot upon their company. They will be quickly transformed into putrid vestiges of their former beings, with little strength left for battle. ");
            helpForm.append(new StringItem("no name (75 MP) ", "This Exorcism has no name, for the words should never be written or spoken - save the occasion when life is to be banished unto the Realm of Night. This most powerful invocation carries the name of the Dark One. ")); 
    		helpForm.append("\rThe enactment of this Rune requires thine utmost concentration. With a staff of Yew, trace upon the ground the protective pentagram. Light a candle at the point most generally in the direction of thine enemies. Cast some sulphic dust into the flame and speak the name of the Evil One. All foes which hear this utterance shall be dashed violently into certain destruction possessing no more life than the stones upon which they lie. ");

    			
    		// The commands come last, after the final spell entry.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}
       	else if (helpSelected.equals("Create a character"))
    	{
    		// The character creation topic lists the creation steps, the race maximums and the
    		// character types as labelled items.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/createcharacter.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
    		// Opening entry explaining where character creation is found in the game.
    		helpForm.append(new StringItem("Create a Character ", "in Organize a Party Menu allows the adventurer to develop kinsfolk or retainers. Each character reflects the personality of its creator, so choose the following carefully: ")); 
    		helpForm.append(new StringItem("Assign ", "a number from 1-20 ")); 
    		helpForm.append(new StringItem("Name ", "the character, up to 13 letters may be used ")); 
    		helpForm.append(new StringItem("Sex: ", "Choose Male, Female, or Other (M, F, or O) ")); 

		
    		// The race entries that follow show maximum strength, dexterity, intelligence and
    		// wisdom per race.
    		helpForm.append(new StringItem("Race: ", "Choose from among the five Sosaria races. The maximum attainable attributes for each race are:")); 
    		helpForm.append(new StringItem("Human: ", "S:75 D:75 I:75 W:75")); 
    		helpForm.append(new StringItem("Elf: ", "S:75 D:99 I:75 W:50")); 
    		helpForm.append(new StringItem("Dwarf: ", "S:99 D:75 I:50 W:75")); 
    		helpForm.append(new StringItem("Bobbit: ", "S:75 D:50 I:75 W:99")); 
    		helpForm.append(new StringItem("Fuzzy: ", "S:25 D:99 I:99 W:75")); 
    		helpForm.append(new StringItem("Type: ", "The profession of the character. Choose among :")); 
    		helpForm.append(new StringItem("Fighter: ", "Can use all weapons and armours, no spell")); 
    		helpForm.append(new StringItem("Cleric: ", "Restrict to Mace and Chain, can cast Prayers Spells base on Wisdom attribute")); 
    		helpForm.append(new StringItem("Wizard: ", "Restrict to Dagger and Cloth, can cast Sorcery Spells base on Intelligence attribute")); 
    		helpForm.append(new StringItem("Thief: ", "Restrict to Sword and Leather, can Steal and Disarm Traps")); 
    		helpForm.append(new StringItem("Paladin : ", "Can use all weapons but restrict to Plate, can cast Prayers Spells base on Half Wisdom attribute")); 
    		helpForm.append(new StringItem("Barbarian: ", "Can use all weapons but restrict to Leather, can Steal and Disarm Traps")); 
    		helpForm.append(new StringItem("Lark:  ", "Can use all weapons but restrict to Cloth, can cast Sorcery Spells base on Half Intelligence attribute")); 
    		helpForm.append(new StringItem("Illusionist: ", "Restrict to Mace and Leather, can cast Sorcery Spells base on Half Wisdom attribute, can Steal and Disarm Traps")); 
    		helpForm.append(new StringItem("Druid: ", "Restrict to Mace and Cloth, can cast Prayers and Sorcery Spells base on Greater Half Wisdom and Intelligence attributes, regain his magic points faster than other characters")); 
    		helpForm.append(new StringItem("Alchemist: ", "Restrict to Dagger and Cloth, can cast Sorcery Spells base on Half Intelligence attribute, can Steal and Disarm Traps")); 
    		helpForm.append(new StringItem("Ranger: ", "Restrict to +2 Sword and +2 Plate, can cast Prayers and Sorcery Spells base on Lesser Half Wisdom and Intelligence attributes, can Steal and Disarm Traps")); 
    	
    		// Attribute rules and what each of the four attributes controls.
    		helpForm.append(new StringItem("Attributes: ", "50 points are available to be divided among the four attributes. No less than 5 may be assigned to any single attribute.")); 
    		helpForm.append(new StringItem("Strength ", "is important for fighting.")); 
    		helpForm.append(new StringItem("Dexterity ", "grants speed and cleverness.")); 
    		helpForm.append(new StringItem("Intelligence ", "controls Mage spells,")); 
    		helpForm.append(new StringItem("Wisdom ", "imparts Cleric power.")); 
    		helpForm.append(new StringItem("\nNext, ", "Form a Party by selecting up to four members. Here can be chosen Journey Onward from Main Menu to begin the Quest!")); 

    		// Same Return and Help Menu pair as the other topics.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}
       	else if (helpSelected.equals("Tips"))
    	{
    		// The tips topic: picture followed by four short advice entries.
    		helpForm = new Form("Help: " + helpSelected);
    		try {
    			helpForm.append(Image.createImage("/help/tips.png"));
    		}catch (Exception e)
    		{
    			e.printStackTrace();	
    		}
   
    		// Labelled items again, with the opening words as the label and the rest of the
    		// sentence as the text.
    		helpForm.append(new StringItem("When thou enters ", "the plains of Sosaria, thou appear wear with Cloth armor and hand a Dagger weapon near Lord British Castle.")); 
    		helpForm.append(new StringItem("Quickly look ", "for a town and enter it. Inside the town, thy purses of gold will buy better weapons and armor.")); 
    		helpForm.append(new StringItem("Thy party's ability ", "to survive depends as much on the quality of its equipment as on the quality of its leader.")); 
    		helpForm.append(new StringItem("Forget not ", "to obtain enough Food. Towns are widsely scattered, and starvation is always so unpleasant to watch.")); 

    		// Same command pair, so Help Menu from here leads back to the topic list.
    		helpForm.addCommand(new Command("Return", Command.BACK, 1));  
    		helpForm.addCommand(new Command("Help Menu", Command.SCREEN, 2));  
    		helpForm.setCommandListener(instance);
    	    
    		display.setCurrent(helpForm);
    		
    	}

    	
    }

    /**
     * Shows the main menu and then drops the canvas reference. With gbCanvas null, a later Return
     * from the log, cartridge list or help goes to the main menu instead of the old game.
     */
    public void unloadCart() {
        mainMenuAction();
        gbCanvas = null;
    }

    /**
     * Rebuilds the main menu from scratch each time, so the Resume entry reflects the current
     * suspendIndex. Because entries can be absent, commandAction picks the action by the selected
     * entry's text, never by its position.
     */
    private void mainMenuAction() {
        mainMenu = new List("Ultima3 1.3.1", List.IMPLICIT);
        mainMenu.append("New Game", null);
        // With no suspended games the entry is left out, so "Settings" moves up one place. This is
        // why selection goes by text.
        if(suspendIndex.length > 0) {
            mainMenu.append("Resume Game", null);
        }
        mainMenu.append("Settings", null);
        mainMenu.append("Show log", null);
        mainMenu.append("Exit", null);
        // No Return command is added; the main menu is the bottom of the navigation and leaves
        // only through its entries.
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }

    /**
     * Shows the cartridge list, building it from the /carts.txt resource the first time it is
     * needed.
     */
    private void newGameAction() {
        // The list is built once from carts.txt and reused on later visits; a failed read leaves
        // it unbuilt, so the next visit reads the file again.
        if(cartList == null) {
            cartList = new List("Select Game", List.IMPLICIT);
            StringBuffer sb = new StringBuffer();
            try {
                // A missing resource gives null here, and the read below then throws. The catch
                // turns that into a log message and leaves cartList null.
                InputStream carts = this.getClass().getResourceAsStream("/carts.txt");
                int i;
                // Reads one byte at a time and casts it straight to char, so each byte becomes one
                // character with no multi-byte decoding.
                while((i = carts.read()) != -1) {
                    // Any control byte (below 32, such as CR, LF or tab) ends the current name.
                    // Example: "a.gbc\r\nb.gbc" gives "a.gbc" at the CR, nothing at the LF because
                    // the buffer is empty, and "b.gbc" after the loop. Blank lines therefore add
                    // no entries.
                    if(i < 32) {
                        if(sb.length() > 0) {
                            cartList.append(sb.toString(), null);
                            sb.setLength(0);
                        }
                    } else {
                        // Spaces (32) and every byte above count as part of a name, so names may
                        // contain spaces.
                        sb.append((char) i);
                    }
                }
                // Keeps the last name when the file does not end with a line break.
                if(sb.length() > 0) {
                    cartList.append(sb.toString(), null);
                }
                carts.close();
                // Return goes back to the game if one is loaded, otherwise to the main menu.
                cartList.addCommand(new Command("Return", Command.BACK, 1));
                cartList.setCommandListener(this);
                display.setCurrent(cartList);
            } catch(Exception e) {
                // Drops the half-filled list so the next visit starts over from the file, instead
                // of reusing a list with missing entries and no commands.
                cartList = null;
                log("cartlist error:");
                log(e.toString());
                showLog();
            }
         } else {
            display.setCurrent(cartList);
         }
    }

    /**
     * Shows the suspended games, or falls back to the main menu when none are left. Delete and
     * Duplicate call this again afterwards, so the list is always rebuilt from the current
     * suspendIndex.
     */
    private void resumeGameAction() {
        // Happens after the last game is deleted; the main menu is rebuilt, and its Resume entry
        // disappears because the index is empty.
        if(suspendIndex.length == 0) {
            mainMenuAction();
            return;
        }
        // Entries are appended in index order, so list position i is suspendIndex[i]. Delete,
        // Duplicate and resume all depend on that match.
        suspendList = new List("Select Game", List.IMPLICIT);
        for(int i = 0; i < suspendIndex.length; i++) {
            suspendList.append(suspendIndex[i], null);
        }
        // Delete and Duplicate are SCREEN commands; commandAction handles them by label before the
        // plain list selection.
        suspendList.addCommand(new Command("Delete", Command.SCREEN, 2));
        suspendList.addCommand(new Command("Duplicate", Command.SCREEN, 2));
        suspendList.addCommand(new Command("Return", Command.BACK, 1));
        suspendList.setCommandListener(this);
        display.setCurrent(suspendList);
    }

    /**
     * Single handler for every screen. A plain list selection arrives with an empty label, the
     * label of List.SELECT_COMMAND in MIDP, so it is paired with the source list. Named commands
     * are matched by label alone. The settings form is caught last, by source only, and its only
     * command is Save. The order of the branches matters: Return and Help Menu must be tested
     * before the settings form so they are never taken for Save.
     */
    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();
        // Main menu selection: the selected entry's text decides the action, since entry positions
        // change with the Resume entry.
        if("".equals(label) && d == mainMenu) {
            String title = mainMenu.getString(mainMenu.getSelectedIndex());
            if(title == "New Game") {
                newGameAction();
            } else if(title == "Resume Game") {
                resumeGameAction();
        	    
            } else if(title == "Settings") {
                // The form and its fields are created afresh from the current values, so edits
                // cancelled earlier do not remain.
                settingsForm = new Form("Settings");
                // A maximum size of 2 allows up to 99 to be typed, though Save clamps it to 59.
                frameSkipField = new TextField("Frame skip", Integer.toString(GraphicsChip.maxFrameSkip), 2, TextField.NUMERIC);
                settingsForm.append(frameSkipField);
                // A single digit; Save masks it to 0..3 anyway.
                rotationField = new TextField("Number of 90 deg turns", Integer.toString(rotations), 1, TextField.NUMERIC);
                settingsForm.append(rotationField);
                // Up to three digits, so at most 999 banks; Save raises anything below 20 to 20.
                loadThresholdField = new TextField("Max number of 16kB banks to load", Integer.toString(lazyLoadingThreshold), 3, TextField.NUMERIC);
                settingsForm.append(loadThresholdField);
                settingsForm.addCommand(new Command("Save", Command.OK, 1));
                settingsForm.setCommandListener(this);
                display.setCurrent(settingsForm);
            } else if(title == "Show log") {

                // Adds a free/total heap line on each visit, so repeated visits show how memory
                // changed.
                log("free memory: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());

                showLog();
            } else if(title == "Exit") {
                // Calls the empty destroyApp and then tells the platform the MIDlet has ended.
                destroyApp(true);
                notifyDestroyed();
            }
        } else if("Help Menu".equals(label)) {
        	helpSelected = label;
        	System.out.println("Help Menu:"+helpSelected);
        	showHelp();
        } else if("".equals(label) && d == helpList) {
        	helpSelected = helpList.getString(helpList.getSelectedIndex());
        	System.out.println("Help:"+helpSelected);
        	showHelp();
        } else if("".equals(label) && d == cartList) {
            String title = cartList.getString(cartList.getSelectedIndex());
            try {
                gbCanvas = new GBCanvas(this, title, false);
                display.setCurrent(gbCanvas);
            } catch(Exception e) {
                log("newgame error:");
                log(e.toString());
                showLog();
            }
        } else if("time" == label && d == cartList) {
            String title = cartList.getString(cartList.getSelectedIndex());
            try {
                gbCanvas = new GBCanvas(this, title, true);
                display.setCurrent(gbCanvas);
            } catch(Exception e) {
                log("timing error:");
                log(e.toString());
                showLog();
            }
        } else if("".equals(label) && d == suspendList) {
            try {
                gbCanvas = new GBCanvas(this, suspendIndex[suspendList.getSelectedIndex()]);
                display.setCurrent(gbCanvas);
            } catch(Exception e) {
                log("resumption error:");
                log(e.toString());
                showLog();
            }
        } else if("Delete" == label) {
            try {
                int ndx = suspendList.getSelectedIndex();
                String gid = suspendIndex[ndx];
                // Example: suspendIndex ["1:a","2:b","3:c"] with ndx 1 gives a new array of length
                // 2.
                String[] temp = suspendIndex;
                suspendIndex = new String[temp.length - 1];
                // Copies the ndx entries before the removed one: here temp[0] gives ["1:a", _].
                System.arraycopy(temp, 0, suspendIndex, 0, ndx);
                // Shifts the rest down one place: length 2 - 1 = 1 entry from temp[2], giving
                // ["1:a","3:c"].
                System.arraycopy(temp, ndx + 1, suspendIndex, ndx, suspendIndex.length - ndx);
                // Called with the shortened index in place, before the record store is removed.
                GBCanvas.writeSettings();
                // Store names use the "s" prefix; deleting "s2:b" removes every record of that
                // game.
                RecordStore.deleteRecordStore("s" + gid);
            } catch(Exception e) {
                log("deletion error:");
                log(e.toString());
                showLog();
            }
            // Runs even after an error, rebuilding the list from whatever suspendIndex now holds,
            // and this replaces the log screen that was just shown.
            resumeGameAction();
        } else if("Duplicate" == label) {
            try {
                int ndx = suspendList.getSelectedIndex();
                String sourceId = suspendIndex[ndx];
                // Example: suspendCounter 7 and sourceId "3:Ultima3.gbc" give "7:Ultima3.gbc", and
                // the counter becomes 8. With no colon, indexOf gives -1 and substring throws, but
                // the counter has already advanced.
                String newid = (suspendCounter++) + sourceId.substring(sourceId.indexOf(':'));
                // Opened with create set to true, so a missing source store is created empty, and
                // getRecord(1) then throws into the catch below.
                RecordStore rs = RecordStore.openRecordStore("s" + sourceId, true);
                // The whole saved state is one record with id 1.
                byte[] state = rs.getRecord(1);
                rs.closeRecordStore();
                // A new store under the new id; its first added record gets id 1, which matches
                // what resume and later duplicates read.
                rs = RecordStore.openRecordStore("s" + newid, true);
                rs.addRecord(state, 0, state.length);
                rs.closeRecordStore();
                // Appends the new id at the end of the index and calls writeSettings, so the copy
                // shows as the last list entry.
                addSuspendedGame(newid);
                resumeGameAction();
            } catch(Exception e) {
                log("duplication error:");
                log(e.toString());
                showLog();
            }
        } else if("Return" == label) {
            // Returns to the game if a cartridge is loaded; after unloadCart or a failed start,
            // goes to the main menu.
            if(gbCanvas != null) {
                display.setCurrent(gbCanvas);
            } else {
                mainMenuAction();
            }
        } else if(d == settingsForm) {
            try {
                // Clamped to 0..59: 75 becomes 59 and -3 becomes 0.
                GraphicsChip.maxFrameSkip = Math.max(Math.min(Integer.parseInt(frameSkipField.getString()), 59), 0);
                // Masking keeps the low two bits: 5 becomes 1, 4 becomes 0, and -1 becomes 3.
                rotations = Integer.parseInt(rotationField.getString()) & 3;
                // Only a lower limit: 10 becomes 20, while 500 stays 500.
                lazyLoadingThreshold = Math.max(Integer.parseInt(loadThresholdField.getString()), 20);
                // Called only after all three fields parsed, so a bad field leaves the earlier
                // values stored.
                GBCanvas.writeSettings();
                // Goes back to the menu that opened the form, without rebuilding it.
                display.setCurrent(mainMenu);
            } catch(Exception e) {
                // An empty field cannot be parsed.
                log("settings error:");
                log(e.toString());
                showLog();
            }
        }
    }

    /**
     * Appends a message to the log form and remembers it in lastLog. Any caller may use it, but it
     * does not switch screens; showLog does that.
     */
    public static void log(String s) {
        // A null message is dropped, leaving both the form and lastLog unchanged.
        if(s == null) return;
        // Each message becomes its own text item ending in a newline, so entries show one per
        // line.
        logForm.append(s + '\n');
        // The stored copy has no trailing newline.
        lastLog = s;
    }

    /**
     * Appends one id to the end of the suspended-game index and then calls writeSettings. It is
     * public static so that code outside this class can record a newly suspended game; Duplicate
     * uses it too.
     */
    public static void addSuspendedGame(String id) {
        String[] temp = suspendIndex;
        // The array grows by exactly one; ids already in it are copied over unchanged.
        suspendIndex = new String[temp.length + 1];
        System.arraycopy(temp, 0, suspendIndex, 0, temp.length);
        // The new id goes last, so the resume list shows it at the bottom.
        suspendIndex[temp.length] = id;
        // Called after the new array is in place, so writeSettings sees the added id.
        GBCanvas.writeSettings();
    }
}
