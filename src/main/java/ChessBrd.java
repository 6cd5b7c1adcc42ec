/*
 * A chess game viewer applet. init loads a button strip image and a pieces image, cuts them into
 * piece tiles and sprites, and places a game list, board view, control canvas, move list and
 * status bar by hand. run starts a TgvLoader for the game file, and TgvLoad reads that file,
 * either directly or through an index file that names the current one, then swaps a new game array
 * and list into place under lockgames. The control pad buttons reach btnpressed and btnreleased,
 * and tick serves two timers: one repeats a held arrow button, the other reloads an index file on
 * a schedule.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

public class ChessBrd extends Applet
	implements Runnable, Constants, Timed  {

	/**
	 * Set only by fatalError. While it is true, start creates no thread and paint shows
	 * ErrorString centered in red instead of the board frames.
	 */
	boolean FatalError;
	/**
	 * Set by init so that the first run starts the initial, non-update load; run clears it, so a
	 * later start does not load again.
	 */
	boolean coldstart;
	String ErrorString;
	final String tgiext=".tgi"; /* index file extension */
	final String tgvext=".tgv"; /* game file extension */
	boolean istgifile; /* if opened by tgifile */
	/**
	 * TgvLoad masks the header count to 24 bits, so it is never negative; the starting -1
	 * therefore never matches and the first index read always loads its game file.
	 */
	int UpdateCnt=-1; /* internal counter for loaded updates */
	TgvLoader TgvLd;
	Thread ChessBrd;
	GridBagLayout gbl;
	GridBagConstraints gbc;
	static Color lgray=new Color(221,221,221); /* Light gray */
	static Color dgray=new Color(119,119,119); /* Dark gray */
	static Color gray=new Color(204,204,204); /* Gray */
	
	/* The following ints are indexes in the buttons array */
	public int btabout; /* About button -> Update button */
	public int btstart; /* Start button */
	public int btleft,btstop,btright; /* Left and Right buttons (btstop is not assigned) */
	public int btend;
	public JavaGame game;	/* the current game */
	JavaGame[] games; /* list with all loaded games */
	BrdView BrdView;
	CtrlCanvas ctrlcanvas;
	JButton[] buttons;	/* buttons at bottom from left to right: Start, Left, Right, End, Update and an empty one */
	JList mvlst;
	GList gmlst;
	int gamescount;
	Timer MyTimer;
	Timer UpdateTimer; 
	long LastUpdateMs;
	/**
	 * init replaces this with the updatesec parameter, which defaults to 300 and is raised to at
	 * least 5.
	 */
	int UpdateTimeSec=5; /* Time between updates (only valid, when TgiFile) */
	/* Other variables */
	String tgvfilename;
	private Label strStatus;
	private Checkbox chkUpdate;
	private boolean AutoUpdate=true;
	private Checkbox chkAnimation;
	
	/**
	 * 14 strip cells, each drawn on two square backgrounds, give the 28 slots that MakePieceImgs
	 * fills.
	 */
	static final int NIMGS = 28;
	/**
	 * Counts every TgvLoad call, including those that fail or find nothing new; it is used only in
	 * status text.
	 */
	int loadcnt;
	boolean gmlocked;
	
	/**
	 * The copy is added hidden with the old list's bounds, so it can be filled out of sight and
	 * then shown in its place; the caller removes the old list.
	 */
	private GList duplicatelist(GList list)		/* creates a hidden, empty gamelist at the position of the given one */
	{
		GList mylist=new GList(this);
		Rectangle rect=list.bounds();
		
		mylist.show(false);
		add(mylist);
		mylist.reshape(rect.x,rect.y,rect.width,rect.height);
		return mylist;
	}	
	
	public void focustomv()		/* Called when a move is selected */
	{
		mvlst.requestFocus();
	}
	
	/**
	 * Nothing moves here. The step itself happens in btnreleased, which tick calls again while the
	 * button stays pressed.
	 */
	public void btnpressed(int buttonnum)		/* CtrlPad Button pressed */
	{
		if(MyTimer!=null)	/* If active then pressing button causes auto repeat */
		{
			/* If animating don't scroll at start too fast (that is bad for synchronizing)*/
			if(buttonnum == btright)	/* only if button is Left <- or -> */
			{
				MyTimer.go(600);
			}
			else if(buttonnum == btleft)
			{
				MyTimer.go(600);
			}
		}
	}
	public void paint(Graphics g)
	{
		Rectangle rect=bounds();
		if(FatalError)
		{
			g.setColor(Color.red);
			g.setFont(new Font("Helvetica",Font.BOLD,16));
			// x centers the text by its measured width, and y uses the 16-point size: a height of
			// 300 puts the baseline at 142.
			g.drawString(ErrorString,(rect.width-g.getFontMetrics().stringWidth(ErrorString))/2,(rect.height-16)/2);
			return;
		}
		else if((game != null) && (BrdView != null))
		{
			draw3drect(g,0,0,rect.width-1,rect.height-1,true);
			Rectangle brdrect=BrdView.bounds();
			// Starts two pixels outside the board and is 3 wider and higher, because draw3drect
			// draws out to x+w and y+h inclusive.
			draw3drect(g,brdrect.x-2,brdrect.y-2,brdrect.width+3,brdrect.height+3,false);
		}
	
	}
	/**
	 * timeout is true when tick or the update timer calls this rather than a real button release.
	 */
	public void btnreleased(int buttonnum, boolean timeout)			/* Update screen according to CtrlPad buttons */
	{
		if(buttonnum==btright)
		{
			if(chkAnimation.getState())
				game.animatemove();
			else
				game.showmove();
		}
		else if(buttonnum==btleft)
		{
			if(chkAnimation.getState())
				game.animatebackmove();
			else
				game.moveback();
		}
		else if(buttonnum==btstart)
			game.movetostart();
		else if(buttonnum==btend)
			game.movetoend();
		else if(buttonnum==btabout)
		{
			// A new loader with isupdate true starts only when enableButton(btabout,false) returns
			// true.
			if(ctrlcanvas.enableButton(btabout,false)) /*load the TGV game file*/
			{
				TgvLd=new TgvLoader(tgvfilename,this,true);
				TgvLd.start();
			}
			
			focustogm();
					
		}
		if(buttonnum!=btabout)	
		{
			int sel=mvlst.getSelectedIndex();
			// Each list row holds one full move of two plies, so the row is (movenum+1)/2: ply 5
			// gives row 3 and ply 4 gives row 2. handleEvent maps a row back to ply row*2.
			if(sel!=((game.movenum()+1)/2))	/* Update the selected move if the game has a move selection */
				mvlst.select((game.movenum()+1)/2);
			
			focustomv();
			
		}
	}
	
	/**
	 * image is a horizontal strip of square cells, each h pixels wide. Cells 0 and 1 are cropped
	 * out as the two square backgrounds and loaded under tracker ids 2 and 3, waiting up to 5
	 * seconds.
	 */
	public Image[] MakePieceImgs(Image image, MediaTracker tracker, Applet applet)
	/* builds the piece images, each one on both square backgrounds */
	{
		Image pieceimgs[] = new Image[NIMGS];
		int h = image.getHeight(applet);
		int w = h;
		ImageFilter filter = new CropImageFilter(0 * w, 0, w, h);
		Image lightsqre = createImage(new FilteredImageSource(image.getSource(), filter));
		tracker.addImage(lightsqre, 2);
		tracker.statusID(2, true);
		filter = new CropImageFilter(1 * w, 0, w, h);
		Image darksqre = createImage(new FilteredImageSource(image.getSource(), filter));
		tracker.addImage(darksqre, 3);
		tracker.statusID(3, true);
		System.err.println("waiting sqres... ");
		try
		{
		tracker.waitForAll(5000);
		}
		catch(InterruptedException e)
		{
		System.out.println("Exception image load" + e.toString());
		}
		System.err.println("Wait done");
		int k=0;
		// For each cell b, slot k gets the cell-1 background and slot k+1 the cell-0 background,
		// so even slots share one background and odd slots the other. When b is 0 only the bare
		// square is kept.
		for(int b = 0; b < 14; b++)
		{
			pieceimgs[k] = applet.createImage(w, h);
			Graphics g = pieceimgs[k++].getGraphics();
			g.drawImage(darksqre, 0, 0, applet);
			if(b > 0)
			drawImage(g, image, 0 - b * w, 0, 0, 0, w, h, applet);
			pieceimgs[k] = applet.createImage(w, h);
			g = pieceimgs[k++].getGraphics();
			g.drawImage(lightsqre, 0, 0, applet);
			if(b > 0)
			drawImage(g, image, 0 - b * w, 0, 0, 0, w, h, applet);
		}
		return pieceimgs;
	}
	
	/**
	 * The new move list is attached to the chosen game and placed hidden over the old one before
	 * the old one is removed, and only then shown. handleEvent calls this only for rows below
	 * gamescount.
	 */
	void selectgame(int gamenum)
	{
		JList mylist=new JList(this);	/*create a new move list*/
		Rectangle rect=mvlst.bounds();
		game=games[gamenum];
		game.setbrdandlistbox(mylist);	/*attach the new move list to the game*/
		mylist.show(false);
		add(mylist);
		mylist.reshape(rect.x,rect.y,rect.width,rect.height);
       	remove(mvlst);
		if(mylist.getSelectedIndex()!=((game.movenum()+1)/2))	/* Update the selected move if the game has a move selection */
			mylist.select((game.movenum()+1)/2);
		mylist.show(true);
		mvlst=mylist;
	}
	/**
	 * Resets gamescount to 0 and swaps gmlst for an empty list at the same bounds, then gives it
	 * focus.
	 */
	private void emptygameslistbox()
	{
		gamescount=0;
		GList mylist = new GList(this);	/*create a new gamelist*/
		Rectangle rect = gmlst.bounds();
	   	
		mylist.show(false);
		add(mylist);
		mylist.reshape(rect.x,rect.y,rect.width,rect.height);
		remove(gmlst);
		mylist.show(true);
		gmlst = mylist;
		gmlst.requestFocus();		
	}

	public synchronized void tick (Timer timer)	/* Callback: timer */
	{
		if (timer == MyTimer)
		{
			// tracebutton is one-based, with 0 meaning no button, so button i-1 is stepped. The
			// timer is not rearmed here; action rearms it on the next AnimEnd while the button is
			// still held.
			int i = ctrlcanvas.tracebutton;
			if (i > 0 && buttons[i - 1].pressed)
			{
			    btnreleased(i-1,true);
				return;
			}
		}
		else if(timer==UpdateTimer)
		{
			if(chkUpdate.getState())
			{
				// Whole seconds since LastUpdateMs. With UpdateTimeSec 300 and 120 s elapsed, the
				// timer is rearmed for (300-120+1)*1000 = 181000, and the extra second covers the
				// truncated fraction.
				int count=(int)((System.currentTimeMillis()-LastUpdateMs)/1000);
				
				if(count<UpdateTimeSec)
				{
					/* wait until UpdateTimeSec seconds have passed */
					UpdateTimer.go((UpdateTimeSec-count+1)*1000);	
					return;
				}
				// Runs the same path as pressing Update, then rearms. While the checkbox is off
				// the timer is not rearmed; handleEvent restarts it when the box is toggled.
				btnreleased(btabout,true); /* Update Method is called, when overdone */
				UpdateTimer.go((UpdateTimeSec+1)*1000);
			}	
		}
	}
	/**
	 * Rebuilds the list from the first count game names and keeps the old selection index.
	 * handleEvent calls it after clearing a changed flag so the names are read again.
	 */
	private void remakeglist(GList list,JavaGame [] game,int count)
	{
		GList mylist=duplicatelist(list);
		for(int i = 0; i <count ; i++)
			mylist.addItem(game[i].name(true));
		mylist.select(list.getSelectedIndex()); 
		remove(list);
		mylist.requestFocus();
		gmlst=mylist;
		gmlst.show(true);
	}

	/**
	 * A full image or a finished frame repaints the whole applet at once (delay 0). Returning
	 * false after ALLBITS or ABORT stops further updates for that image; otherwise true keeps them
	 * coming.
	 */
	public boolean imageUpdate (Image image, int status, int x, int y, int w, int h)
	{
		if ((status & (ALLBITS|FRAMEBITS))!=0)
		{
			Rectangle rect=bounds();
			repaint(0,0,0,rect.width,rect.height);
		}
		if ((status & (ALLBITS|ABORT)) != 0) return false;
		else return true;
	}
	public void focustogm()		/* Called when a game is selected */
	{
		gmlst.requestFocus();
	}
	private void fatalError(String str)
	{
		showStatus(str);
		System.out.println(str);
		ErrorString=str;
		FatalError=true;
	}
	/**
	 * Creates at most one thread, since ChessBrd stays set until mystop clears it.
	 */
	public void start ()			/* Start thread */
	{
		if ((!FatalError) && (ChessBrd== null))
		{
		   ChessBrd=new Thread(this);
		   ChessBrd.start();
		}
	}
	/**
	 * init calls this first, so a second init stops the board threads, the loader, both timers and
	 * the run thread left by the first.
	 */
	public void mystop()		/* Stop threads and timers */
	{
	   if(BrdView!=null)
		   BrdView.stopthreads();		
		if((TgvLd!=null) && (TgvLd.isAlive()))
		{
			TgvLd.stop();
			TgvLd=null;
		}	
		if(MyTimer!=null) 
		{
			MyTimer.stop();
			MyTimer=null;
		}	
		if(UpdateTimer!=null)  
		{
			UpdateTimer.stop();
			UpdateTimer=null;
		}	
		if (ChessBrd != null) 
	   	{
	   		ChessBrd.stop();
	   		ChessBrd=null;
	   	}
	}
	public void showStatus (String str)
	{
		// Before init has built the status label, text goes to the browser status line.
		if(strStatus==null)
			super.getAppletContext().showStatus(str);
		else
			strStatus.setText(str);
	}
	/**
	 * Crops cells 2 to 13 of the pieces strip, so sprites[k] is cell k+2. They load under tracker
	 * id 4 with the same 5 second wait.
	 */
	public Image[] MakeSprites(Image image, MediaTracker tracker, Applet applet)
	{
		Image sprites[] = new Image[12];
		int h = image.getHeight(applet);
		int w = h;
		for(int k = 0;k<12; k++)
		{
			ImageFilter filter = new CropImageFilter((k+2) * w, 0, w, h);
			sprites[k] = createImage(new FilteredImageSource(image.getSource(), filter));
			tracker.addImage(sprites[k], 4);
		}
		tracker.statusID(4, true);
		System.err.println("waiting for sprites... ");
		try
		{
			tracker.waitForAll(5000);
		}
		catch(InterruptedException e)
		{
			System.out.println("Exception image load" + e.toString());
		}
		System.err.println("Wait done");
		return sprites;
	}
	
	public void drawImage(Graphics g, Image image, int x, int y, int x2, int y2, int w2, int h2, Applet applet)
	/* drawImage with clipping area */
	{
		// The clip is set on a copy, so the caller's Graphics keeps its own clip; the image is
		// drawn at x,y and only the w2 by h2 rectangle shows.
		g = g.create();
		g.clipRect(x2, y2, w2, h2);
		g.drawImage(image, x, y, applet);
	}
	public String getAppletInfo()
	{
		return "ChessBoard Applet by Alex Sample";
	}
	public boolean action(Event event, Object obj)
	{

		// Only AnimEnd is handled. A held button's repeat is rearmed after 20 with animation on,
		// or after 500 without; other actions return false.
		if(obj.equals("AnimEnd"))
		{
			int i = ctrlcanvas.tracebutton;
			if (i > 0 && buttons[i - 1].pressed)
			{
				if(chkAnimation.getState())	/* animating fast=20 ms timer, normal=500ms */
					MyTimer.go(20);	/* continu button scrolling after AnimEnd event */
				else
					MyTimer.go(500);	/* continu button scrolling after AnimEnd event */
			}
			return true;
		}
		return false;
	}

	/**
	 * lockgames(true) blocks until no other holder has the flag, then takes it; lockgames(false)
	 * clears it and wakes one waiter. An interrupt is swallowed and the loop waits again.
	 */
	private synchronized void lockgames(boolean lock)
	{
		while(gmlocked && lock)
		{
			try
			{
				wait();
			} catch (InterruptedException e)
			{
			}
		}
		gmlocked = lock;
		notify();
	}
	/**
	 * Runs on each start, but the loader starts only on the first. The update timer starts only
	 * for index files with Auto Update checked.
	 */
	public void run() 
	{
		if(coldstart)	/* only on the first start */
		{
			ctrlcanvas.enableButton(btabout,false); /*Disable update button*/
			TgvLd=new TgvLoader(tgvfilename,this,false);
			TgvLd.start();
			coldstart=false;
		}
		if((UpdateTimer!=null) && (chkUpdate.getState()))
			UpdateTimer.go(UpdateTimeSec);	/* Start Update Timer */		
		repaint();
	}
	public void TgvLoad(String gamefile, boolean isupdate) /* load / update process */
	{
		InputStream tgvstream = null; /* this is a stream to the tgv file */
		String thisfile;
		JavaGame mygames[]; /* new list of games */
		loadcnt++;
		GList mylist;	/*create a new gamelist*/
		int k=0;
		// The extension chooses the path: .tgv is read directly, .tgi first reads an 8-byte
		// header, and anything else is read directly as well.
		int pos=gamefile.lastIndexOf('.');
		if(pos<0) pos=gamefile.length(); /* no extension */
		if(tgvext.equals(gamefile.substring(pos)))
		{
			thisfile=gamefile; /*show the tgv file to read */
		}
		else if(tgiext.equals(gamefile.substring(pos)))
		{
		   	int i;
			byte[] buf=new byte[8];
			
			try
			{
				URL url = new URL(getDocumentBase(), gamefile);  /* open url stream */
				url.openConnection().setDefaultUseCaches(false);
				tgvstream=url.openStream();
				tgvstream.read(buf);	/* read first block */
				tgvstream.close();
				i=0;
				for(k=0;k<8;k++)i+=buf[k];
				// The 8 header bytes must sum to 0 modulo 256 and begin with the characters T, g,
				// v.
				if(((i&0xFF)!=0) || (buf[0]!='T') || (buf[1]!='g') || (buf[2]!='v'))
					throw new Exception("Bad TGI file");

		 		// Bytes 3 to 5 form a little-endian 24-bit update count, e.g. 0x10, 0x02, 0x00
		 		// gives 0x0210 = 528; byte 6 is the game file number.
		 		i= (buf[3]&0xFF)+(buf[4]<<8&0xFF00)+(buf[5]<<16&0xFF0000);
				k= buf[6]&0xFF;
				// An unchanged count means no new data, so nothing is loaded and the status
				// reports up to date.
				if(i==UpdateCnt)
				{
					showStatus("All games are uptodate ("+loadcnt+":"+UpdateCnt+")"); /* Write all loaded */
					return;
				}
				UpdateCnt=i;
			 	// Pads the number to three digits, so games.tgi with number 7 becomes
			 	// games007.tgv.
			 	thisfile=gamefile.substring(0,pos)+((k<100)?"0":"") + ((k<10)?"0":"") + k  + tgvext;
			 }
			 catch(Exception e)
			 {
			 	System.out.println("Error reading index file"+" => "+e.toString());
			 	showStatus("Error reading index file");
			 	try { if(tgvstream!=null) tgvstream.close(); } catch(Exception x) {}
				return;
			 } 
		 }
		 else thisfile=gamefile; /* other filetypes just directly */
		
		showStatus((isupdate?"Updating ":"Opening ")+thisfile+"..."); 

		try
		{
	   		tgvstream=new BufferedInputStream(new URL(getDocumentBase(), thisfile).openStream());
		}
		catch(Exception e)
		{
				showStatus("Error opening gamefile");
			return;
		}	
		// The new list is filled while hidden; the visible one stays in use until the swap below.
		mylist=duplicatelist(gmlst);
		int ngames,max;
	
		try
		{
			int version,color;			
			version=JavaGame.readheader(tgvstream);
			// After readheader, three little-endian bytes give the game count and one more byte
			// goes to color. Bytes from index 4 up to version are skipped, so version 6 skips 2.
			ngames=(tgvstream.read()+(tgvstream.read()<<8)+(tgvstream.read()<<16));
			color=tgvstream.read();
			for(int i=4;i<version;i++)	
				tgvstream.read();	/* read except first 4 byte */
			StringBuffer instr=new StringBuffer(256);
	  		JavaGame mygame;
	  		
			/* read databasename(if exists) */
			for(k=JavaGame.readstring(tgvstream, instr) ;k > 0; k=JavaGame.readstring(tgvstream,new StringBuffer(256)));
			
			// One slot for each game, one for the database name row, and color extra slots for
			// round header rows.
			mygames= new JavaGame[ngames+color+1]; /* create new games list */
			max=k=0;
			if(instr.length()>0)
			{
					/* put database name to gamelist */
				JavaGame tmpgame;
				mygames[k] = tmpgame = new JavaGame(BrdView);	
				tmpgame.emptygame();
				tmpgame.setname(instr.toString()); 
				mylist.addItem(mygames[k].name(true));
				k++;
			}
	       		int round,rnd=0;
			int i;
			for(i=0;i<ngames;i++)
			{
				showStatus((isupdate?"Updating":"Loading")+" game "+(i+1)+" of "+ngames);
			   	mygame=new JavaGame(BrdView);
				mygame.loadgame(tgvstream);
				round=mygame.round();
				// rnd starts at 0, so a header row is added whenever the round changes, but not
				// before games whose round is 0.
				if(round!=rnd)
				{
					/* insert header line (with round number) */
					rnd=round;
					JavaGame tmpgame;
					mygames[k] = tmpgame = new JavaGame(BrdView);	
					tmpgame.emptygame();
					tmpgame.setname("Round "+round); 
					mylist.addItem(mygames[k].name(true));
					k++;
				}
				// Rows are compared by position, header rows included. An equal old game object is
				// kept; otherwise the new one is stored and marked changed if the old array held a
				// game in that row.
				if((games!=null) && (k<games.length) && mygame.equals(games[k]) )
					mygames[k]=games[k]; /* reuse */
				else
				{
					if((games!=null) && (k<games.length) && (games[k]!=null)) mygame.changed=true;
					mygames[k]=mygame;
				}
				mylist.addItem(mygames[k].name(true));
				k++;
			}
			max=k;
			tgvstream.close();
		}
		catch(Exception e)
		{
			showStatus("Error loading game");
			try { tgvstream.close(); } catch(Exception x) {}
			remove(mylist);
			return;	
		}
		
		showStatus("All "+ngames+" games "+(isupdate?"updated":"loaded")+" ("+loadcnt+":"+UpdateCnt+")"); /* UpdateCnt is also displayed */
		// The swap happens under the lock. The selection carries over by row index, defaulting to
		// row 0, and a changed game in that row, if the new list still has it, is reselected so its
		// moves are reloaded.
		lockgames(true);
		int gm=gmlst.getSelectedIndex();
		if(gm<0) gm=0; /* select first */
		remove(gmlst);
		games=mygames;
		gamescount=max;
		mylist.show(true);
		gmlst=mylist;
		gmlst.select(gm);
		if((gm<max) && games[gm].changed)	/* game has changed */
			selectgame(gm); /* select new game */
		lockgames(false);
		focustogm();
}

	public void init () 
	{
	    mystop();
	    FatalError=false;
	    coldstart=true;
	    gmlocked=false;
	    games=null;
	    strStatus=null;
	    TgvLd=null;
	    MyTimer=null;
	    UpdateTimer=null;
	    game=null;
	    BrdView=null;
		gmlst=null;
		mvlst=null;
	    gamescount=0;

	    // The game file comes from the gamefile parameter, with game.tgv as the default.
	    tgvfilename=getParameter("gamefile");
	    if(tgvfilename==null) tgvfilename="game.tgv";


	    /* Determine if a TGI file was requested */
		int pos=tgvfilename.lastIndexOf('.');
		if(pos<0) pos=tgvfilename.length(); /* no extension */
		String tmp=tgvfilename.substring(pos);
		if(tgiext.equals(tmp))
		{
			istgifile=true;
			tmp=getParameter("updatesec");
			if(tmp==null) tmp="300";
			UpdateTimeSec=Integer.parseInt(tmp);
			if(UpdateTimeSec<5) UpdateTimeSec=5;
		}
		else
			istgifile=false;
	    setLayout(null); /* Manually layout */
	    setBackground(Color.lightGray);
	    
	    int w;
	    Image stripimg;
	    Rectangle rect;
	    Rectangle rect2;
	    
	    showStatus("Loading Images...");
	    MediaTracker tracker = new MediaTracker(this);
	    /* Get CtrlPad Strip Image */
	    stripimg = getImage(getDocumentBase(), "strip.gif");
	    tracker.addImage(stripimg,0);
	    tracker.statusID(0,true); 	
	  	                         
	    /* get pieces/black/black white image */ 
	    Image piecesimg = getImage(getDocumentBase(), "pieces.gif");
	    tracker.addImage(piecesimg,1);
	    tracker.statusID(1,true); 	  
	    System.err.println("waiting gifs... "); /* debug */
	    try
	    {
	        tracker.waitForAll(5000);
	    }
	    catch (InterruptedException e)
	    {
	        System.out.println("Exception image load" + e.toString());
		}
	    System.out.println("Wait done");
	
	    // If either image failed, nothing else is built. start then runs no thread and paint only
	    // shows the error.
	    if (tracker.isErrorID(0))
			fatalError("Error loading strip.gif");
	    else if (tracker.isErrorID(1))
			fatalError("Error loading pieces.gif");
	    else
		{
			int i, k, l;
			
		   	/* Create CtrlPad buttons */
		   	buttons = new JButton[10];
			// Buttons are 30 wide at a 31-pixel step from x=1, with a 10-pixel gap before the
			// 62-wide Update button. k ends at 1+4*31+10+63 = 198 and l at 26, and these size the
			// control canvas.
			i=0;
			k=1;
			l=1;
			btstart=i;
			buttons[i++] = new JButton(k, l, 30, 24, stripimg, 3, this);
			k += 31;
			btleft=i;
			buttons[i++] = new JButton(k, l, 30, 24, stripimg, 1, this);
			k += 31;
			btright=i;
			buttons[i++] = new JButton(k, l, 30, 24, stripimg, 0, this);
			k += 31;
			btend=i;
			buttons[i++] = new JButton(k, l, 30, 24, stripimg, 2, this);
		    k += 31;
		    k = k + 10;
			btabout=i;
			buttons[i++]= new JButton(k, l, 62, 24, "Update", this);
		    k += 63;
		    
		    l = l + 25;
			buttons[i++] = new JButton();

		    showStatus("Calculating...");
		    Image[] piececolorimg=MakePieceImgs(piecesimg, tracker, this);
		    Image[] sprites=MakeSprites(piecesimg,tracker,this);
		    showStatus("Done...");
			BrdView=new BrdView(piececolorimg, sprites, this);
			ctrlcanvas=new CtrlCanvas(buttons,this,new Dimension(k,l));
			mvlst=new JList(this);
	    	gmlst=new GList(this);
	    	
	    	/* Define the following controls to get layout right */
	    	Container chkpnl=new Panel();
	    	Panel statuspnl=new Panel();
	    	statuspnl.setLayout(new BorderLayout());
	    	statuspnl.setBackground(Color.lightGray);
	    	strStatus= new Label();
	    	chkUpdate=new Checkbox("Auto Update",null,true);
	    	chkAnimation=new Checkbox("Animation",null,true);
	    	statuspnl.add("Center",strStatus);
	    	chkpnl.add(chkAnimation);
	    	if(istgifile) chkpnl.add(chkUpdate);
	    	statuspnl.add("East",chkpnl);
			
			/* Layout Manually */
			Rectangle brdrect=BrdView.bounds();
			// The two extra pixels make room for the sunken frame that paint draws around the
			// board.
			brdrect.width+=2;
			brdrect.height+=2;
			Rectangle ctrlrect=ctrlcanvas.bounds();
			int x=6;
			int y=6;
			int xsp=3;
			int ysp=3;
			rect=bounds();
		   	// The game list gets the width left over after the margins, gaps, board and controls:
		   	// width 640, board 322 and controls 198 give 640-12-6-322-198 = 102.
		   	w=rect.width-2*xsp-2*x-brdrect.width-ctrlrect.width;	/* width of gmlst */
			add(gmlst);	/* Game List Box */
			gmlst.reshape(x,y,w,brdrect.height);
			rect2=gmlst.bounds();
			add(BrdView);	/* board right of the game list */
			BrdView.move(rect2.x+rect2.width+xsp+1,y+1);
			Point pt=BrdView.location();
			brdrect.x=pt.x;
			brdrect.y=pt.y;
			add(ctrlcanvas);
		   	// The control canvas sits bottom-right. The move list fills the same column from the
		   	// top at board height, and the status bar runs under the game list and board at the
		   	// canvas height.
		   	ctrlcanvas.move(brdrect.x+brdrect.width+xsp,rect.height-y-ctrlrect.height);
		   	ctrlrect=ctrlcanvas.bounds();
		   	add(mvlst); /* Move List Box */
		   	mvlst.reshape(ctrlrect.x,y,ctrlrect.width,brdrect.height);
		   	add(statuspnl);/* Status bar */
		   	statuspnl.reshape(x,rect.height-y-ctrlrect.height,rect2.width+xsp+brdrect.width,ctrlrect.height);
		   	
	   		/* Manual layout (sizes/positions) ends here */
	    
		    /* Some inits */
		   	game=new JavaGame(BrdView);
		   	game.emptygame();
		   	game.setbrdandlistbox(mvlst);
		   	MyTimer=new Timer(this);
		   	if(istgifile)
		   		UpdateTimer=new Timer(this);
		   	emptygameslistbox();
			LastUpdateMs=System.currentTimeMillis();
		}    
	}
   	public boolean handleEvent(Event ev)
   	{
   		if((ev.target.equals(chkUpdate)) && (ev.id==Event.ACTION_EVENT))
   		{
			if((UpdateTimer!=null) && (chkUpdate.getState()))
				UpdateTimer.go(UpdateTimeSec);	/* Start Update Timer */		
   		}
   		if((ev.target.equals(gmlst)) && (ev.id==Event.LIST_SELECT))
   		{
   			int sel=gmlst.getSelectedIndex();
   			// Rows without a game are passed on unhandled. A changed game has its flag cleared and
   			// the list rebuilt under the lock before it is selected.
   			if(games[sel]==null) return super.handleEvent(ev);
			if(games[sel].changed)	/* game has changed */
			{
				lockgames(true);				/* lock access to games */
				games[sel].changed=false;
				remakeglist(gmlst,games,gamescount);  /* remove game changed mark */
				lockgames(false);
			}	
			if(sel>=gamescount) return super.handleEvent(ev);
   			if(game!=games[sel])  /* different game */
	        	selectgame(sel);
   		}
   		if((ev.target.equals(mvlst)) && (ev.id==Event.LIST_SELECT))
   		{
   			int sel=mvlst.getSelectedIndex();
   			// Row sel maps to ply sel*2, the inverse of the (movenum+1)/2 row used in btnreleased
   			// and selectgame.
   			game.movetomove(sel*2);
   		}
	    if(ev.id==Event.WINDOW_DESTROY)
			System.exit(0);
	    return super.handleEvent(ev);
	} 
  

   	/**
   	 * Gray top and left edges with white bottom and right edges span x..x+w by y..y+h inclusive.
   	 * When raised is false, a black inner top and left and a light inner bottom and right are
   	 * added.
   	 */
   	public void draw3drect(Graphics g,int x,int y,int w, int h,boolean raised)
   	{
   		Color oc=g.getColor();
   		
   		g.setColor(Color.gray);
   		g.drawLine(x+0,y+0,x+w-1,y+0);
   		g.drawLine(x+0,y+1,x+0,y+h-1);
   		g.setColor(Color.white);
   		g.drawLine(x+w,y+0,x+w,y+h-1);
   		g.drawLine(x,y+h,x+w,y+h);
   		if(!raised)
   		{
   			g.setColor(Color.black);
   			g.drawLine(x+1,y+1,x+w-2,y+1);
   			g.drawLine(x+1,y+2,x+1,y+h-2);
   			g.setColor(new Color(224,224,224));
   			g.drawLine(x+w-1,y+1,x+w-1,y+h-2);
   			g.drawLine(x+1,y+h-1,x+w-1,y+h-1);
   			g.setColor(oc);
   		}
   	}

}
