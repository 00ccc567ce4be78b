/* Stand-in for the grid server's ResultParam service (see GridStandIn): the result files of a grid job. */
package gridstub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

public class ResultParam {

    /** The files of the Done, not yet retrieved subjobs of the user's grid job with that url, in their order; they become retrieved (Y). Null when there are none. */
    public DataHandler[] get(String username, String pwd, String key, String WSname, String url) {
        String[] job = GridStandIn.job(username, 2, url);
        List<DataHandler> files = new ArrayList<DataHandler>();
        if (GridStandIn.signedIn(username, pwd, key) && job != null) {
            for (String[] s : GridStandIn.subjobsOf(job[5])) {
                if (s[3].equals("Done") && s[4].equals("N")) {
                    s[4] = "Y";
                    files.add(new DataHandler(new FileDataSource(new File(GridStandIn.results, s[2]))));
                }
            }
        }
        return files.isEmpty() ? null : files.toArray(new DataHandler[0]);
    }
}
