// Stand-in for the VAS host's node base class. The VAS host loads nodes such as MainClass and
// hands them requests; it is not ours and no registry serves it, so this holds just what the
// node calls.
package com.velsalin.vas.host;

import com.google.gson.Gson;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public abstract class VASNode {

    public abstract String process(String json);

    public abstract String query(String json);

    // The named log4j logger, on the console when nothing is configured yet.
    public Logger configure(String name) {
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        return Logger.getLogger(name);
    }

    // Stands for the host recording the transaction: prints the record on one line.
    public void save(TPay tpay) {
        System.out.println("[VAS host] saved transaction: " + new Gson().toJson(tpay));
    }
}
