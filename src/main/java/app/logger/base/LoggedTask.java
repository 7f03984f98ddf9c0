/*
 * Abstract base giving subclasses a logger, initially the LorvevelLogger singleton, plus abstract
 * lifecycle and write methods. open swaps in the logger registered for the transport's id, and
 * setLogger replaces it directly.
 */
package app.logger.base;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

import transport.Transport;

    public abstract  class LoggedTask {
        protected LorvevelLogger logger = LorvevelLogger.getInstance();
        public abstract int write(byte[] packet) ;
        public abstract void startCheckConnectable();
        public abstract void reset();

        public abstract void destroy();
        public abstract int close();
        public abstract int init();

        public  int open(Transport t) {
            // switch to the logger registered for the transport's id
            if(t != null){
                logger = LorvevelLoggerMgr.getInstance().getLogger(t.getId());
            }

         // Returns 0 in every case, including a null transport, which keeps the current logger.
         return 0;
        }
        public  void  setLogger( LorvevelLogger logger){
            this.logger = logger;
        };
    }
