/**
 * Loads a file through ChessBrd.TgvLoad on its own thread, recording LastUpdateMs before and
 * after. It enables the about button when istgifile is set after the load.
 */
class TgvLoader extends Thread {

        String filename;

        ChessBrd theapp;

        boolean newlistbox;

        public TgvLoader(String fname, ChessBrd app, boolean newlistbox) {
                filename = fname;
                theapp = app;
                this.newlistbox = newlistbox;
        }

        public void run() {
                theapp.LastUpdateMs = System.currentTimeMillis();
                theapp.TgvLoad(filename, newlistbox);
                theapp.LastUpdateMs = System.currentTimeMillis();
                if (theapp.istgifile) {
                        theapp.ctrlcanvas.enableButton(theapp.btabout, true);
                }
                stop();
        }

}
