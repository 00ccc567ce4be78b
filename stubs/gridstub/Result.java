/* Stand-in for the grid server's Result_en_sub service (see GridStandIn): one subjob's result file. */
package gridstub;

import java.io.File;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class Result {

    /** The result file of the user's subjob with that uri, which becomes retrieved (Y); null when there is none. */
    public DataHandler get(String username, String pwd, String key, String WSname, String uri) {
        String[] s = GridStandIn.subjob(username, uri);
        if (!GridStandIn.signedIn(username, pwd, key) || s == null) {
            return null;
        }
        s[4] = "Y";
        return new DataHandler(new FileDataSource(new File(GridStandIn.results, uri)));
    }
}
