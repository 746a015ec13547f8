/*
 * Gives the executor a fresh ASyncServiceWorker each time it needs one, and every worker shares
 * the adapter config passed to this creator.
 */
package jex.adapter.http.async;

import jex.adapter.ext.AdapterConfig;
import jex.util.executer.IWorker;
import jex.util.executer.IWorkerCreator;

public class ASyncServiceWorkerCreator implements IWorkerCreator {
    
    private AdapterConfig _config = null;
    
    public ASyncServiceWorkerCreator(AdapterConfig config) {
        this._config = config;
    }
    
    public IWorker createWorker() 
    {
        return new ASyncServiceWorker(this._config);
    }
}
