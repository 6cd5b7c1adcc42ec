/*
 * Draws an 8 by 8 board of square images into an off-screen image, brdimg, which paint copies
 * whole to the screen. A piece moves as a sprite in one of two ways: a mouse drag, which snaps
 * back to its square on release, or Animate, which slides it one step per paint on the Animator
 * thread, then shows the new board and sends AnimEnd to the applet. The tracing and painted flags
 * are shared between threads under this object's lock.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class BrdView extends Canvas {
   /**
    * Maps a piece code's low four bits to a sprite index, or -1 where there is none; bit 3 marks
    * black, so white codes take even sprites and black codes odd ones, e.g. black knight 10 gives
    * 3.
    */
   private static final int pctosprite[] = {
      -1, // nothing
      0, // white pawn
      2, // white knight
      4, // white bishop
      6, // white rook
      8, // white queen
      10, // white king
      -1,
      -1,
      1, // black pawn
      3, // black knight
      5, // black bishop
      7, // black rook
      9, // black queen
      11, // black king
      -1
   } ;
   private Applet theapp ;
   /**
    * Set by paint and cleared by waitPainted, so the animator advances at most one step per
    * completed paint.
    */
   private boolean painted ;
   private Image[] imgs;   // board and piece images
   private Image[] sprites; // piece movement sprite images
   private int imgw, imgh; // size of piece images
   private int brdx, brdy;  // top left corner of board
   /**
    * Entries start as 0xff so every square differs from the first board given to newbrd and all
    * get drawn.
    */
   private char[] brd; // actual board
   private Image brdimg; // image of board
   private Image bckimg; // image of board with sprite removed
   private Animator animator;
   /**
    * True while a sprite is dragged or animated; EndTracing clears it and wakes waitAnimated.
    */
   private boolean tracing; // if piece is actually being dragged
   // prect = old sprite rectangle for repaint
   private Rectangle prect;
   // trcsprite = sprite being dragged
   private Image trcsprite; // image for bitmap
   private int frsqre; // square being traced from
   private int trcx, trcy;  // current position of sprite
   private int tox, toy ; // position where animated piece should end in brdimg
   private char trcbrd[] ; // board with move already executed
   
   /**
    * Copies brdimg into bckimg and redraws sq there holding opc, so bckimg is the board behind the
    * moving piece. Returns false when pc has no sprite, with bckimg already rewritten.
    */
   boolean prepmovesprite (int sq, char pc, char opc) {
      Graphics ggr = bckimg.getGraphics();
      ggr.drawImage(brdimg, 0, 0, theapp);
      drawsqre(ggr, sq, opc) ;
      int sp = pctosprite[pc];
      if (sp < 0)
      	return false;
      trcsprite = sprites[sp];
      frsqre = sq ;
      trcx = sqretox(frsqre);
      trcy = sqretoy(frsqre);
      return true;
   }
   private final void movesprite(int x, int y)
   {
      movesprite(brdimg, bckimg, trcsprite, trcx, trcy, x, y) ;
      repaint(prect.x, prect.y, prect.width, prect.height);
      trcx = x ;
      trcy = y ;
   }
// -------------------------------------------------------
   private void movesprite(Image targ, Image backg, Image spr,
			                  int ox, int oy,
			                  int x, int y)  {       
      if (ox < x) {
         prect.x = ox;
         prect.width = x - ox + imgw;
      } else {
         prect.x = x;
         prect.width = ox - x + imgw;
      }
      if (oy < y) {
         prect.y = oy;
         prect.height = y - oy + imgh;
      } else {
         prect.y = y;
         prect.height = oy - y + imgh;
      }
      Graphics ggr = targ.getGraphics();
      // Background first, so the sprite vanishes from its old spot before being drawn at the new
      // one.
      ggr.drawImage(backg, 0, 0, theapp);
      ggr.drawImage(spr, x,  y, theapp);
   }  
// --------------------------------------------------------
   synchronized void waitAnimated() {
   	while (tracing)
   		try {
   		wait();
   		} catch (InterruptedException e) {}
   }
// --------------------------------------------------------
   BrdView(Image[] imgs, Image[] sprites, Applet theapp) {
      this.theapp = theapp;
      this.painted = false;
      tracing = false;
      this.imgs = imgs ;
      this.sprites = sprites;
      imgw = this.imgs[0].getWidth(theapp);
      imgh= this.imgs[0].getHeight(theapp);
      brdimg = theapp.createImage(imgw * 8, imgh * 8);
      bckimg = theapp.createImage(imgw * 8, imgh * 8);
      brd = new char[64];
      trcbrd = new char[64] ;
      for (int i = 0; i < 64; i++)
         brd[i] = (char)0xff;
      prect = new Rectangle(0, 0, 0, 0);
      // The animator idles in its own wait until Animate calls go.
      animator = new Animator(this);
      animator.start();
      resize(8 * imgw, 8 * imgh);
   }
// --------------------------------------------------------
   public void paint(Graphics gc) {
      gc.drawImage(brdimg, 0, 0, theapp);
      setPainted();
   }
//---------------------------------------------------------
   public synchronized boolean mouseUp(Event evt, int x, int y) {
   	if (tracing && animator.halt) { // a drag, not an animation
   		movesprite(sqretox(frsqre), sqretoy(frsqre));
			EndTracing();
			return true;
   	}
   	return false;
   }
// ---------------------------------------------------------
   synchronized void EndTracing() {
   	tracing = false;
   	notifyAll();
   }
// --------------------------------------------------------
   public synchronized void newbrd(char[] nbrd) {
      Graphics ggr = brdimg.getGraphics() ;
      if (tracing) {
      	// restore image and stop movement process
      	EndTracing() ;
      	animator.halt() ;
      	ggr.drawImage(bckimg, 0, 0, theapp);
      	drawsqre(ggr, frsqre, nbrd[frsqre]) ;
      	repaint() ;
      }
      for (int i = 0; i < 64; i++)
         if (brd[i] != nbrd[i]) {
            brd[i] = nbrd[i] ;
            drawsqre(ggr, i, brd[i]) ;
            repaintsqre(i) ;
         }
   }
// --------------------------------------------------------
 // The default update method calls the paint method after first filling the control's bounds with the background color using fillRect.
   public void update(Graphics gc) {
      paint(gc) ;
   }
// --------------------------------------------------------
   private synchronized void setPainted() {
        painted = true ;
        notifyAll() ;
    }
// --------------------------------------------------------
   private final int sqretox(int sq) {
      // File is sq & 7, e.g. sq 10 gives file 2 and x 2 * imgw.
      return ((sq & 7) * imgw);
   }
// --------------------------------------------------------
   private final int sqretoy(int sq) {
      // Rank 0 is drawn at the bottom: sq 10 has rank 1, so y is 6 * imgh.
      return ((7 - (sq >> 3 & 7)) * imgh);
   }
// --------------------------------------------------------
   private synchronized void drawsqre(Graphics gc, int sq, int pc)  {
      // Each piece kind owns four images: white on both square colours, then black on both. Codes
      // 8 and up shift down by 30, e.g. black knight 10 gives 40 - 30 = 10 while white knight 2
      // gives 8; file and rank parity picks the square colour.
      pc *= 4 ;
      if (pc >= 32)
         pc -= 30 ;
      gc.drawImage(imgs[pc + ((sq ^ sq >> 3) & 1)],
                    brdx + sqretox(sq), brdy + sqretoy(sq), this);
   }
// --------------------------------------------------------
   private final void repaintsqre(int sq) {
      repaint(brdx + sqretox(sq), brdy + sqretoy(sq), imgw, imgh);
   }
// --------------------------------------------------------
   public synchronized void AMove() {
   	// Step the sprite toward tox, toy by at most stepx, stepy per call;
   	// when it arrives, end the animation and show the new board.
   	int x, y, stepx=4, stepy=4; // arbitrary step size
   	if (!tracing)
   		return ;
   	x = trcx;
   	y = trcy;
    	if (x < tox) {
      	x += stepx;
      	if (x > tox) 
         	x = tox;
   	}
   	if (x > tox) {
      	x -= stepx;
      	if (x < tox) 
         	x = tox;
   	}
   	if (y < toy) {
      	y += stepy;
      	if (y > toy) 
         	y= toy ;
   	}
    	if (y > toy) {
      	y -= stepy;
      	if (y < toy) 
         y = toy;
		}
   	movesprite(x, y);
   	if (trcx == tox
   	 && trcy == toy) {
   	 	// EndTracing runs before newbrd so newbrd skips restoring bckimg and keeps the sprite just
   	 	// drawn at the target; changed squares are then drawn over it.
   	 	EndTracing() ;
   		animator.halt();
   		newbrd(trcbrd);
   		animend();
   	}
   }
// --------------------------------------------------------
   private final int xytosqre(int x, int y) {
      // E.g. x 130, y 10 with 40-pixel squares and no offset give file 3, row 0, so rank 7 and
      // square (7 - 0 << 3) + 3 = 59.
      x = (x - brdx) / imgw ;
      y = (y - brdy) / imgh ;
      if (x < 0 || x >= 8 ||
          y < 0 || y >= 8) 
         return -1 ;
      return (7 - y << 3) + x ;
   }
// --------------------------------------------------------
   public synchronized boolean mouseDown(Event evt, int mx, int my) {
   	int sq ;
   	if (tracing)
   		// should not happen since mouseUp should
   		// turn off tracing
   		return false;
      sq = xytosqre(mx, my) ;
      if (sq < 0)
         return false ;
      // Opc 0 draws the source square empty behind the lifted piece.
      if (!prepmovesprite(sq, (char)(brd[sq] & 0xf),
                          (char)0))
         return false ;
      tracing = true ;
      movesprite(mx-(imgw/2), my-(imgh/2));
      return true ;
   }
// -----------------------------------------------------------
   public void stopthreads() {
      if (animator != null) {
         animator.stop() ;
         animator = null ;
      }
   }
// -----------------------------------------------------------
   public synchronized void refresh() {
   	// Resetting brd to the 0xff marker makes newbrd, given the saved copy, redraw all 64 squares.
   	char ltrcbrd[] = new char[64] ;
   	System.arraycopy(brd, 0, ltrcbrd, 0, 64) ;
      for (int i = 0; i < 64; i++)
         brd[i] = (char)0xff;
      newbrd(ltrcbrd) ;
      repaint() ;
   }
// -----------------------------------------------------------
   public synchronized boolean Animate(int fromsqre,
     int tosqre, char oldPiece,
     char newPiece, char[] newbrd) {
   	if (tracing)
   		newbrd(trcbrd); // cancel trace in progress
   	System.arraycopy(newbrd, 0, trcbrd, 0, 64);
    	// The source square shows newPiece behind the sprite; on false, tracing stays off and the
    	// animator idle.
    	if (!prepmovesprite(fromsqre, (char)(oldPiece & 0xf), newPiece))
      	return false ;
    	tox = sqretox(tosqre);
    	toy = sqretoy(tosqre);
   	tracing = true;
    	animator.go();
    	return true;
   }
// -----------------------------------------------------------
   public void animend() {
		String s = "AnimEnd";
		// Runs on the animator thread inside AMove's lock.
		theapp.action(new Event(theapp, Event.ACTION_EVENT, s), s);
   }
// -----------------------------------------------------------
    synchronized void waitPainted() {
        while (!painted)
            try {
            	wait() ;
             } catch (InterruptedException ie) {}
        // Consumes the flag, so the next wait needs a fresh paint.
        painted = false ;
    }
// -------------------------------------------------------
   public synchronized boolean mouseDrag(Event evt, int x, int y) {
   	if (tracing && animator.halt) {
   		movesprite(x-(imgw/2), y-(imgh/2));
   		return true;
   	}
   	return false;
   }
}
