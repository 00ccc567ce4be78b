/* Part of the grid server stand-in: sends a request for .../axis/GP/DB.jws to the service named DB.jws. */
package gridstub;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

public class ServiceByPath extends BasicHandler {

    public void invoke(MessageContext msgContext) throws AxisFault {
        String path = (String) msgContext.getProperty(Constants.MC_RELATIVE_PATH);
        msgContext.setTargetService(path.substring(path.lastIndexOf('/') + 1));
    }
}
