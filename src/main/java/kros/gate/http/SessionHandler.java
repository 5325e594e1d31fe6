/*
 * Serves one Jetty WebSocket connection of the gate's web interface. On connect it looks up the
 * logged-in user and registers the session and its SessionData in the shared NetFactoryGate
 * collections. Each text message is parsed as JSON and routed by its "action" value and by which
 * key appears in its "result" object. Handlers read and change shared state in DBCore, Settings,
 * Devices, Broadcasts and Receivers, and set per-session flags that other connections check, which
 * makes code-table editing and version upgrade exclusive. Replies come from WebSocketToolbox, and
 * most handlers catch their own failures and answer with an error message. On close the session is
 * removed from both shared collections.
 */
package kros.gate.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config_parser.ValueDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.ConfiguratorDevices;
import kros.common.enums.FaultStatus;
import kros.common.enums.WebConnectType;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IReceiver;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.device.rc.pk.library.Toolbox;
import kros.envelope.enums.Event;
import kros.gate.factory.Broadcasts;
import kros.gate.factory.Devices;
import kros.gate.factory.Receivers;
import kros.gate.primitives.Sensor;
import kros.gate.primitives.User;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

//-------------------------------------------------------------------
/**
 * Session handler for JETTY webserver
 */

@WebSocket
public class SessionHandler {
	/**
	 * Broadcast name used to build every broadcast settings key in this class, giving the prefix
	 * "broadcast:broadcast.TestBroadcast.context.".
	 */
	private final static String brName = "TestBroadcast";
	
	/**
	 * Assigned only at the end of onConnect, after the session is registered. Every handler sends
	 * its replies through it and uses it as the key into the shared session data.
	 */
	private Session session; // current session
	
	@OnWebSocketConnect
	public void onConnect(Session sess) {
		// The steps run in order: find the user from the principal name of the upgrade request,
		// record activity, store SessionData, then register the session. If any step throws, the
		// later steps are skipped and the failure is only logged.
		try {
			Log.log("WEBSocket", "WEBSocket").info("Connect: "+sess.getRemoteAddress().getAddress());
			// finding user by login and set activity date
			IKrosGateUser user = WebSocketToolbox.findUserByLogin(sess.getUpgradeRequest().getUserPrincipal().getName());			
			WebSocketToolbox.setLastUserActivity(user);			
			SessionData data = new SessionData();
			data.setUser(user);
			// SessionData is keyed by the Jetty Session. onText later looks it up through
			// this.session to find the requesting user.
			NetFactoryGate.getInstance().getSessionData().put(sess, data);
			// set idle timeout - 180 min
			sess.setIdleTimeout(10800000);
			// The shared set of open sessions is what sendCodeTable and updateVersion scan to see
			// which flags other connections hold.
			NetFactoryGate.getInstance().getWebSockets().add(sess);
			this.session = sess;
		} catch (Exception ex) {
			// No reply is sent to the client on a failed connect; the exception is only logged.
			Log.log("WEBSocket", "WEBSocket connection exception").error(ex, ex);
		}
	}
	
	/**
	 * Returns the session stored by onConnect, or null if onConnect has not reached its last step.
	 */
	public Session getSession() {
		return this.session;
	}
	
	// text messages handler
	@OnWebSocketMessage
	public void onText(String message) {
		// All handlers run inside this try. An exception they do not catch themselves, such as a
		// missing "action" or "result" key or a non-object message, ends in the generic server
		// error reply below.
		try {
			// getting user data
			IKrosGateUser requestUser = NetFactoryGate.getInstance().getSessionData().get(session).getUser();
			// A message that is not a JSON object fails at getAsJsonObject. A message with an
			// unknown action or key gets no reply at all.
			JsonElement e = new JsonParser().parse(message);
			// parse message
			JsonObject jobject = e.getAsJsonObject();
			// Keys are checked in a fixed order and only the first match runs. For example, a
			// "result" holding both "devices" and "IP" only sends the device list.
			if (jobject.get("action").getAsString().equals("get")) {
				JsonObject jo = jobject.get("result").getAsJsonObject();
				if (jo.has("devices")) {
					sendDevices();
				} else if (jo.has("IP")) {
					sendNetworkInfo();
				} else if (jo.has("events")) {
					sendEvents(jo);
				} else if (jo.has("config")) {
					sendConfiguratorData(requestUser, jo);
				} else if (jo.has("codes")) {
					sendCodeTable();
				} else if (jo.has("version")) {
					sendVersion();
				} else if (jo.has("users")) {
					sendUsers();
				} else if (jo.has("currentUser")) {
					sendCurrentUser(requestUser);
				} else if (jo.has("state")) {
					//send information about device configuration
					sendDeviceStateInfoMessage(jo.get("state").getAsJsonObject().get("deviceID").getAsLong());
				}					
			} else if (jobject.get("action").getAsString().equals("update")) {
				JsonObject jo = jobject.get("result").getAsJsonObject();
				if (jo.has("device")) {
					updateDevice(requestUser, jo);
				} else if (jo.has("options")) {
					updateOptions(requestUser, jo);
				} else if (jo.has("codes")) {
					updateCodeTable(requestUser, jo);
				} else if (jo.has("version")) {
					updateVersion(requestUser);
				}					
			} else if (jobject.get("action").getAsString().equals("disable")) {
				// disable sending envelopes, codes or configuration data
				JsonObject jo = jobject.get("result").getAsJsonObject();
				if (jo.has("events")) {
					disableEvents();
				} else if (jo.has("config")) {
					disableConfig();
				} else if (jo.has("codes")) {
					disableCodes();
				}
			} else if (jobject.get("action").getAsString().equals("delete")) {
				// delete selected devices
				JsonObject jo = jobject.get("result").getAsJsonObject();
				if (jo.has("devices")) {
					deleteDevices(requestUser, jo);
				}
			}
				
		} catch (Exception ex) {
			// Catches exceptions that propagate from the handlers, including IOException from a
			// failed send.
			Log.log("WEBSocket", "WEBSocket error").error(ex, ex);
			// sending errors
			try {
				// Sending the error can itself fail, for example on a closed connection, so it has
				// its own try.
				this.session.getRemote().sendString(WebSocketToolbox.sendError("Серверная ошибка"));
			} catch (Exception ex1) {
				Log.log("WEBSocket", "WEBSocket deep error").error(ex1, ex1);
			}
		}
	}
	
	@OnWebSocketClose
	public void onClose(Session sess, int statusCode, String reason) {
		// set user activity
		try {
			// Records the user's last activity on disconnect. A failure here is logged and does
			// not stop the cleanup below.
			WebSocketToolbox.setLastUserActivity(NetFactoryGate.getInstance().getSessionData().get(sess).getUser());
		} catch (Exception ex){
			Log.log("WEBSocket", "WEBSocket").info("last user activity lost "+NetFactoryGate.getInstance().getSessionData().get(sess).getUser().getLogin());
		}
		// Removing the session from both collections also drops its SessionData flags. This
		// releases a code-table edit or upgrade lock this connection held, so other sessions'
		// scans no longer see it.
		NetFactoryGate.getInstance().getSessionData().remove(sess);
		NetFactoryGate.getInstance().getWebSockets().remove(sess);
		Log.log("WEBSocket", "WEBSocket").info("Disconnect: "+sess.getRemoteAddress().getAddress());
	}
	
	// sending list of devices
	private void sendDevices() throws IOException {
		try {
			// Builds the device list for the Gate connection type and sends it in one message.
			session.getRemote().sendString(WebSocketToolbox.sendDevices(WebConnectType.Gate));
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending devices message exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки информации о приборах"));
		}
	}
	
	// sending network settings
	private void sendNetworkInfo() throws IOException {
		
		// Defaults used when the settings are absent or cannot be parsed.
		String address = "127.0.0.1"; //default broadcast address
		Long brPort = 30000L; //default broadcast port
		List<Integer> rcPort = new ArrayList<Integer>();
		try {
			rcPort = Toolbox.expandInterval(Settings.getInstance().get("kros:receiver.UdpPK4Jupiter.ports", ""));
			brPort = Long.parseLong(Settings.getInstance().get("broadcast:broadcast."+brName+".context.connect.port", "30000"));
			address = Settings.getInstance().get("broadcast:broadcast."+brName+".context.connect.address", address);
		} catch (NumberFormatException ex) {
			Log.log("WEBSocket", "There are some properties missing in brodcast.properties or kros.properties").error(ex, ex);
			// After this warning the method still goes on to send the data it has, so the client
			// receives both a warning and the settings.
			session.getRemote().sendString(WebSocketToolbox.sendError("Отсутствуют данные о приемнике/трансляции. Получены стандартные настройки."));
		}
		try {
			// compose message and send it
			session.getRemote().sendString(WebSocketToolbox.sendGateData("get", address, brPort, Toolbox.collapseInterval(rcPort)));
		} catch (IOException ex) {
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки сетевых настроек"));
			Log.log("WEBSocket", "WEBSocket sending IP message exception").error(ex, ex);
		}
	}
	
	// sending events and sections to specified device
	private void sendEvents(JsonObject jo) throws IOException {
		// The events and sections parts are independent try blocks. A failure in one does not stop
		// the other, so a single request can produce two error replies.
		try {
			JsonObject job = jo.get("events").getAsJsonObject();
			// searching current session data
			SessionData sd = NetFactoryGate.getInstance().getSessionData().get(session);
			// set device ID and envelope ident for session
			sd.setDeviceID(job.get("deviceID").getAsLong());
			// Device ID and envelope ident are stored on this session's data before events are
			// enabled, because sendEnvelopes and later envelope delivery read them from there.
			sd.setEnvIdent(job.get("ident").getAsString());
			// enable envelopes sending to current session
			sd.setEnableEvents(true);
			//		 sending envelopes
			session.getRemote().sendString(WebSocketToolbox.sendEnvelopes(sd));
		} catch (Exception ex) {
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки событий"));
			Log.log("WEBSocket", "WEBSocket sending events exception").error(ex, ex);
		}
		try {
			// Reads a "sections" object from the same request. A request without it gets the
			// sections error reply even when the events were sent.
			JsonObject job = jo.get("sections").getAsJsonObject();
			// find device
			Long deviceID = job.get("deviceID").getAsLong();
			session.getRemote().sendString(WebSocketToolbox.sendSections(deviceID));
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending sections exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки разделов"));
		}
	}
	
	// sending device configuration
	private  void sendConfiguratorData(IKrosGateUser requestUser, JsonObject jo) throws IOException, InterruptedException {
 		// Requests the device's configuration and polls the configurator buffer once a second
 		// until the wanted parameter group is present. Progress is reported to the client as
 		// "continue" messages carrying a 0..1 fraction, then "OK" on success or "error" on
 		// timeout. While it polls, this call does not return.
 		if (WebSocketToolbox.checkPermissions(requestUser, "config")) {
 			//get device and its configuration
			JsonObject job = jo.get("config").getAsJsonObject();
			// enable sending configurator data to current session
			NetFactoryGate.getInstance().getSessionData().get(session).setEnableConfig(true);
	        // The device ID comes from the request. "configstate" is the group prefix to wait for,
	        // lowercased so it matches the lowercased parameter keys.
	        IDevice dev = DBCore.getDevices().get(job.get("deviceID").getAsLong());
	        //configuration groups, that matter
	        String key = job.get("configstate").getAsString().toLowerCase();
	        //waiting time equals 3 min (180 sec x 1000 ms)
	        Long date = AtomTime.now().getTime();
	    	// Drops any configuration gathered earlier for the device, so the loop only sees
	    	// parameters that arrive after the new request.
	    	dev.setDropConfig(true);
	    	BoxForConfiguratorSingleton.getInstance().removeDevice(dev.getId());
	    	//set command and parameter to device
	    	dev.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig, 1));
	    	// isOK marks success. lastCheckAmount holds the best progress fraction seen so far,
	    	// used to extend the deadline.
	    	boolean isOK = false;
	    	float lastCheckAmount = 0;
	        // The deadline is 180000 ms after date. Because date is reset whenever progress grows,
	        // the timeout counts from the last progress, not from the start.
	        while (date + 180000 > AtomTime.now().getTime()) {
	        	//get all config parameters
	        	Map<String, ValueDescription> tmp = new HashMap<String, ValueDescription>();
	        	// Null until the device has reported something. The EC branch checks for this
	        	// before iterating.
	        	Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(dev.getId());
	        	//special flag to BC
	        	String keyBC = "bc";
	        	//special case for EC and devices S2812, S812 etc.
	        	if (key.equals("ec")){
	        		//searching only EC parameters
	        		if (configDevices != null){
		        		// The collection runs while holding the lock of this handler instance.
		        		synchronized(this){
				        	for (Map.Entry<String, ValueDescription> entry: configDevices.entrySet() ){
				        		// Only keys starting with "ec" are filtered. Other keys fall
				        		// through to the "bc" check below.
				        		if (entry.getKey().toLowerCase().startsWith(key)){
				        			//filter trash EC parameters
				        			try {
				            			// Takes the first character after the first '[' in the
				            			// value's string form; for "a[1,b]" that gives "1" and the
				            			// entry is kept. Values giving "0" or "2" are skipped, and
				            			// a value without '[' throws and is skipped by the catch.
				            			String firstSubValue = entry.getValue().asString().split("[\\[]")[1].substring(0,1);
				            			if (firstSubValue.equals("0") || firstSubValue.equals("2")){
				            				continue;
				            			}else{
				            				tmp.put(entry.getKey(), entry.getValue());
				            			}
				        			}catch (Exception e){
				        				continue;
				        			}
				        		}
				        		//get BC parameter
				        		if (entry.getKey().toLowerCase().startsWith(keyBC)){
				        			tmp.put(entry.getKey(), entry.getValue());
				        		}
				        	}
		        		}
	        		}
	        		//checking for device number, contained in final group 
	        		if (ConfiguratorDevices.getDevices().contains(dev.getType().toUpperCase())){
	        			try{
				        	//if it is S3 devices searching for two parameters (BC and EC)
				        	if (dev.getType().toLowerCase().startsWith("s") && Integer.parseInt(dev.getType().substring(1)) > 2812){
				        		// After success only an entry keyed exactly "bc" is removed,
				        		// leaving the EC entry in tmp.
				        		if (tmp.size() == 2){
				        			tmp.remove(keyBC);
				        			//successful configuration end 
				    	        	session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "continue"));
				    	        	Thread.sleep(1000);
				    	        	session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "OK"));
				    	        	isOK = true;
				        			break;
				        		}
				        	}//if other devices from final group
				        	else{
				        		//searching only for EC parameter
				        		if (tmp.containsKey("ec")){
				        			tmp.remove("ec");
				        			//successful configuration end 
					    	        session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "continue"));
					    	        Thread.sleep(1000);
					    	        session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "OK"));
					    	        isOK = true;
				        			break;
				        		}
				        	}
	        			}catch (Exception ex){
	        				// Nothing collected means the loop keeps polling. Otherwise the parse
	        				// failure is treated as completion.
	        				if (tmp.isEmpty()){
	        				}
	        				else{
		        				//successful configuration end 
		    	        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "continue"));
		    	        		Thread.sleep(1000);
		    	        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "OK"));
		    	        		isOK = true;
		    	        		break;
		    	        	}	
	        				
	        			}
	        		}
	        		else{
	        			//if group contains parameters EC or BC
	        			if (!tmp.isEmpty()){
	        				//successful configuration end 
	    	        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "continue"));
	    	        		Thread.sleep(1000);
	    	        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "OK"));
	    	        		isOK = true;
	    	        		break;
	    	        	}
	        		}
	        	}
	        	//if it is another (not EC) groups
	        	else{
	        		//search only these groups
		        	for (Map.Entry<String, ValueDescription> entry: configDevices.entrySet() ){
		        		if (entry.getKey().toLowerCase().startsWith(key)){
		        			tmp.put(entry.getKey(), entry.getValue());
		        		}
		        	}
		        	//successful configuration end 
		        	if (!tmp.isEmpty()){
		        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "continue"));
		        		Thread.sleep(1000);
		        		session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 1F, "OK"));
		        		isOK = true;
		        		break;
		        	}
	        	}
	        	//send partial state info to tuner
	        	try{
	        		// The second sub-value of the "bc" entry is read as the expected number of
	        		// parameters.
	        		String vd = configDevices.get(keyBC).getSubValues().get(1).getValue();
		        	// For example, 30 received entries with 120 expected gives 0.25. The value can
		        	// exceed 1 when more entries arrive than announced.
		        	float amount = (float)configDevices.size()/(Integer.parseInt(vd));
		        	//if parameter count grows, restart waiting time
		        	if (lastCheckAmount < amount){
		        		date = AtomTime.currentTime().getTime();
		        		lastCheckAmount = amount;
		        	}
		        	// The reported fraction is capped at 1.
		        	session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), (amount > 1F)?1F:amount, "continue"));
	        	}catch(Exception ex){	        		
	        	}
	        	// Each pass waits one second. A missing "bc" entry or an unparsable count is
	        	// ignored, so those passes send no progress.
	        	Thread.sleep(1000);
	        }
	        
	        // Reached after the deadline passes. The config flag is cleared and the client gets
	        // progress 0 with "error". On success the flag stays set until disableConfig or close.
	        if (!isOK){
	        	//unsuccessful configuration end (tune error)
	        	try{
	        		NetFactoryGate.getInstance().getSessionData().get(session).setEnableConfig(false);
		        	session.getRemote().sendString(WebSocketToolbox.sendGetConfig(dev.getId(), 0F, "error"));
	        	}catch (Exception ex){
	        		Log.log("WEBSocket", "WEBSocket sending error to tuner exception").error(ex, ex);
	        	}
	        }
        } else {
        	// A user without the "config" permission gets an access-denied error.
        	session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
        }
	}
	
	// table of event codes
	private void sendCodeTable() throws IOException {
		// Grants one session at a time the right to edit the event code table. The right is the
		// codes flag in SessionData.
		try {
			boolean isOk = true;
			// checking if somebody is already editing codes
			if (!NetFactoryGate.getInstance().getWebSockets().isEmpty()) {
				Set<Session> sess = NetFactoryGate.getInstance().getWebSockets();
				Iterator<Session> s = sess.iterator();
				while (s.hasNext()) {
					Session ss = s.next();
					SessionData sd = NetFactoryGate.getInstance().getSessionData().get(ss);
					// The scan includes this session, so a second request from the same session is
					// also refused until disableCodes clears its own flag.
					if (sd.getEnableCodes()) {
						isOk = false;
						break;
					}
				}
				if (isOk) {
					// enable codes table editing
					NetFactoryGate.getInstance().getSessionData().get(session).setEnableCodes(true);
					try {
						session.getRemote().sendString(WebSocketToolbox.sendBroadcastEvents());
					} catch (Exception ex) {
						Log.log("WEBSocket", "WEBSocket broadcast events creating exception").error(ex, ex);
						//disable editing table at exception
						NetFactoryGate.getInstance().getSessionData().get(session).setEnableCodes(false);
						session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка формирования таблицы перекодировки"));
					}
				} else {
					// send "error" status of editing (another user in session)
					session.getRemote().sendString(WebSocketToolbox.sendBroadcastUpdateStatus("error"));
				}
			}
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending codes exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки таблицы перекодировки"));
		}
	}
	
	// sending current gate version
	private void sendVersion() throws IOException {
		try {
			// makeVersion builds the version message. The same builder is used to broadcast the
			// version after an upgrade.
			session.getRemote().sendString(WebSocketToolbox.makeVersion());
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending version exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка определения версии Шлюз КРОС"));
		}
	}
	
	// sending users info
	private void sendUsers() throws IOException {
		try {
			// Sends information on all users, with no permission check in this handler.
			session.getRemote().sendString(WebSocketToolbox.sendUsers());
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending users exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки информации о пользователях"));
		}
	}
		
	// sending information about current user
	private void sendCurrentUser(IKrosGateUser requestUser) throws IOException {	
		try {
			// A null user here means no user was found for the session on connect.
			if (requestUser != null) {
				session.getRemote().sendString(WebSocketToolbox.sendUser(requestUser));
			} else {
				session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки данных о текущем пользователе"));
			}
	    } catch (Exception ex) {
	    	Log.log("WEBSocket", "WEBSocket sending user exception").error(ex, ex);
	    	session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка отправки данных текущего пользователя"));
	    }
	}
	
	private void sendDeviceStateInfoMessage(long deviceID) throws IOException {
		try {
			// Queues GetConfig without a parameter, unlike sendConfiguratorData which passes 1,
			// and only confirms that the request was queued.
			IDevice dev = DBCore.getDevices().get(deviceID);
			dev.getCommandsQueue().add(	new CommandDescriptor(Command.GetConfig));	
			// get config info
			session.getRemote().sendString(WebSocketToolbox.sendInfo("Конфигурация прибора запрошена"));
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket getconfig exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка запроса конфигурации прибора"));
		}
	}
	
	// update device info
	private void updateDevice(IKrosGateUser requestUser, JsonObject jo) throws IOException {		
		// Cleared when another device already has the new number or IMEI. The device is then left
		// unchanged and an error is reported.
		boolean isOk = true;
		try {
			if (WebSocketToolbox.checkPermissions(requestUser, "updateDevice")) {
				JsonObject job = jo.get("device").getAsJsonObject();
				String newOid = "";
				try {
					// Sensor descriptions are updated first, independently of the device fields.
					// Each key's text after its first nine characters is parsed as the sensor ID.
					// A failure sends an error but the device update still goes on, and sensors
					// already saved stay saved.
					JsonObject sensors = job.get("sensors").getAsJsonObject();
					for (Map.Entry<String, JsonElement> entry : sensors.entrySet()) {
						Sensor iSensor = DBCore.getSensors().get(Long.parseLong(entry.getKey().substring(9)));
						iSensor.setDescription(entry.getValue().getAsString());
						iSensor.update();
					}
				} catch (Exception ex) {
					session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка обновления разделов"));
				}
				// A missing field throws and ends in the generic device-change error. Devices.get
				// throws DeviceNotFoundException for an unknown ID.
				String oid = job.get("number").getAsString();
				String imei = job.get("imei").getAsString();
				Long id = job.get("deviceID").getAsLong();
				String descr = job.get("description").getAsString();
				// computing the new device number and checking it and imei for duplicates

				IDevice d = Devices.getInstance().get(id);
				// In decimal mode an unchanged number is kept as sent, with no duplicate check.
				if ((Settings.getInstance().get("broadcast:broadcast."+brName+".context.options.decimal", false) && String.valueOf(d.getChannel(ChannelType.CID).getParameter("oid")).equals(oid))){
					newOid = oid;

				}else{
					// A duplicate check runs in decimal mode with a changed number, or in hex mode
					// when the hex value differs from the stored one. In hex mode, parseLong(oid,
					// 16) runs here because of short-circuit evaluation, so a non-hex number
					// throws. checkOid computes the stored form.
					if (Settings.getInstance().get("broadcast:broadcast."+brName+".context.options.decimal", false) || !String.valueOf(d.getChannel(ChannelType.CID).getParameter("oid")).equals(String.valueOf(Long.parseLong(oid, 16)))){
						newOid = WebSocketToolbox.checkOid(oid);
						for (IDevice dev : DBCore.getDevices().values()) {
							// Another device with the same number blocks the change. The device
							// being edited is skipped by ID.
							if (String.valueOf(dev.getChannel(ChannelType.CID).getParameter("oid")).equals(newOid) && dev.getId() != id){
								isOk = false;
								break;
							}
						}
					}else{
					// Hex mode with an unchanged number stores its decimal form; for example "1A"
					// becomes "26".
					newOid = String.valueOf(Long.parseLong(oid, 16));
				}
				}
				// IMEI duplicates on other devices also block the change. The single-space value,
				// which is stored in place of an empty IMEI, is exempt so several devices may have
				// it.
				for (IDevice dev : DBCore.getDevices().values()) {
					if (dev.getImei().equals(imei) && dev.getId() != id && !imei.equals(" ")){
						isOk = false;
					}
				}
				// oid is replaced by the number stored before the change, so both reply messages
				// name the device by its old number.
				oid = String.valueOf(d.getChannel(ChannelType.CID).getParameter("oid"));
				if (isOk) {
					// Empty description and IMEI become a single space, so no field of the
					// comma-separated settings value written below is empty.
					if (descr.equals("")) {
						descr = " ";
					}
					d.setDescription(descr);
					if (imei.equals("")) {
						imei = " ";
					}
					d.setImei(imei);
					// newOid must be a decimal string here because it is parsed with
					// Long.parseLong.
					d.getChannel(ChannelType.CID).setParameter("oid", Long.parseLong(newOid));

					IChannel ch = d.getChannel(ChannelType.PK4);
					 // Writing new OID, key, IMEI and description under device ident
					String ident = new ByteBuffer().reverse(true).
							put6Word((Long)ch.getParameter("id6")).toHexFormated();
					String key = new ByteBuffer((byte[])ch.getParameter("keyCipher")).toHex();
					// The old entry is cleared before the new one is put, then settings are saved
					// and both settings and device signal an update.
					Settings.getInstance().clear("devices:device." + ident);
					Settings.getInstance().put("devices:device."+ident, d.getChannel(ChannelType.CID).getParameter("oid").toString()+","+key+","+imei+","+descr);
					Settings.getInstance().saveSettingsSignal();
					Settings.getInstance().signalUpdate();
					d.signalUpdate();
					session.getRemote().sendString(WebSocketToolbox.sendInfo("Прибор с ИН " + WebSocketToolbox.makeOid(oid) + " успешно изменён"));
				} else {
					session.getRemote().sendString(WebSocketToolbox.sendError("Прибор с ИН " + WebSocketToolbox.makeOid(oid) + " не изменён. Номера приборов и imei не должны повторяться"));
				}
			} else {
				session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
			}
		}
		catch (DeviceNotFoundException ex){
			Log.log("WEBSocket", "WEBSocket finding device by id exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Прибор не найден"));
		}
		catch (IOException ex) {
			// send errors
			Log.log("WEBSocket", "WEBSocket sending update status message exception").error(ex, ex);
			// Any IOException from the try block is answered with the number-range message (limit
			// 65535 decimal, FFFF hex).
			session.getRemote().sendString(WebSocketToolbox.sendError("ИН не должно превышать 65535/FFFF"));
		}
		catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket sending update status message exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка смены информации о приборе"));
		}
	}
	
	// update user or network options
	private void updateOptions(IKrosGateUser requestUser, JsonObject jo) throws IOException {
		// Users and network options can arrive in one request and are handled in turn. A single
		// success message is sent only if every part that ran succeeded.
		JsonObject job = jo.getAsJsonObject("options");
		boolean isOk = true;
		if (job.has("users")) {
			// updating users info
			isOk = updateUsers(requestUser, job);
		}
		// Network settings are applied only when all three of "port", "IP" and "UDP" are present.
		if (job.has("port") && job.has("IP") && job.has("UDP")) {
			// updating network info
			isOk = updateNetwork(requestUser, job) && isOk;
		} 
		// A request with neither users nor complete network keys leaves isOk true and still gets
		// the success message.
		if (isOk) {
			session.getRemote().sendString(WebSocketToolbox.sendInfo("Информация успешно сохранена"));
		}
	}
	
	// update users info
	private boolean updateUsers(IKrosGateUser requestUser, JsonObject job) throws IOException {
		try {
			if (WebSocketToolbox.checkPermissions(requestUser, "users")) {
				// The array is the complete user list. Stored users missing from it, other than
				// WebArm users, are deleted further down.
				JsonArray arrayOfUsers = job.get("users").getAsJsonArray();
				List<Long> ids = new ArrayList<>();
				List<Long> toRemove = new ArrayList<>();
				// update each user from the list
				for (int i = 0; i < arrayOfUsers.size(); i++) {
					IKrosGateUser user = new User();
					JsonObject objectUser = arrayOfUsers.get(i).getAsJsonObject();
					Long userID = objectUser.get("userID").getAsLong();
					// не меняем пароль и логин, если новые версии совпадают со старыми
					String login = objectUser.get("login").getAsString().trim();
					// An empty password means keep the current one. Otherwise the trimmed password
					// is stored as its MD5 hash.
					String password = ((objectUser.get("password").getAsString().equals("")) ? "" : DBCore.MD5(objectUser.get("password").getAsString().trim()));
					String name = objectUser.get("name").getAsString().trim();
					Set<Long> perms = new HashSet<Long>();
					
					perms.addAll(WebSocketToolbox.getPermissionsList(objectUser));

					// A positive userID edits an existing user. Zero or a negative value creates a
					// new one.
					if (userID > 0) {
						// found user by id
						user = DBCore.getUsers().get(userID);
						// checking that the new login is not taken by another user
						for (IKrosGateUser users : DBCore.getUsers().values()) {
							// A login already held by another user aborts the whole update through
							// the outer catch. Users processed earlier in the array stay saved,
							// and the deletion step is skipped.
							if (users.getLogin().equals(login) && users.getId() != userID) {
								throw new Exception("Такой пользователь уже существует");
							}
						}
						// The user is written only if login, password, name or permissions
						// changed. An empty password never counts as a change.
						if (!login.equals(user.getLogin()) || (!password.equals(user.getMd5Password()) && !password.equals("")) || !name.equals(user.getName()) || !user.getPermissions().equals(perms)) {
							user.setLogin(login);

							if (!password.equals("")) {
								user.setMd5Password(password);
							}
							user.setPermissions(perms);
							user.setUpdated(AtomTime.currentTime());
							user.setName(name);
							user.update();
						}
					} else {
						// checking that the login is not taken yet
						for (IKrosGateUser users : DBCore.getUsers().values()) {
							if (users.getLogin().equals(login)) {
								throw new Exception("Такой пользователь уже существует");
							}
						}
						// A new user needs a free login and a non-empty password. Nothing is saved
						// before update(), so throwing here leaves no partial record.
						user.setCreated(AtomTime.currentTime());
						user.setLogin(login);
						if (password.equals("")) {
							throw new Exception("Введите пароль");
						}
						user.setMd5Password(password);
						user.setPermissions(perms);
						user.setUpdated(AtomTime.currentTime());
						user.setName(name);
						user.update();						
						Log.log("server", "New user created: " + user.getLogin());
					}
					// ids of users to save
					ids.add(user.getId());
				}
				// search users for deleting
				try {
					// Users are first marked deleted and saved while iterating the key set.
					// Removal from the map happens in a second loop, so the map is not changed
					// during that iteration.
					for (long id : DBCore.getUsers().keySet()) {
						if (!ids.contains(id) && !DBCore.getUsers().get(id).isWebArmUser()) {
							toRemove.add(id);
							DBCore.getUsers().get(id).setDeleted(true);
							DBCore.getUsers().get(id).update();
						}
					}
					for (Long idForRemove : toRemove) {
						IKrosGateUser user = DBCore.getUsers().get(idForRemove);
						DBCore.getUsers().remove(idForRemove);
						// The log names the deleting user by the principal name of this session's
						// upgrade request.
						Log.log("server", "WEBSocket").info("User was deleted: " + user.getLogin() + " by user: " + session.getUpgradeRequest().getUserPrincipal().getName());
						session.getRemote().sendString(WebSocketToolbox.sendInfo("Пользователь: " + user.getLogin() + " удалён"));
					}
				} catch (Exception ex) {
					Log.log("WEBSocket", "WEBSocket delete users exception").error(ex, ex);
					session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка удаления пользователя "));
					// A deletion failure returns false, so updateOptions sends no success message,
					// even though the user edits above are already saved.
					return false;
				}
				return true;
			} else {
				session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
			}
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket update user exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка обновления пользователя. " + ex.getMessage()));
		}
		// Reached when access is denied or the user update threw.
		return false;
	}
	
	// update network settings 
	private boolean updateNetwork(IKrosGateUser requestUser, JsonObject job) throws IOException {
		// Rewrites the broadcast address and port and the receiver UDP ports, restarting
		// broadcasts and receivers around the change. If nothing differs from the stored values,
		// it returns true without touching them.
		if (WebSocketToolbox.checkPermissions(requestUser, "network")) { 
			List<Integer> rcPort = new ArrayList<Integer>();
			String address = "";
			try {
				address = job.get("IP").getAsString();
				// An address rejected by checkIP gets an error and returns false.
				if (WebSocketToolbox.checkIP(address)) {
					rcPort.addAll(Toolbox.expandInterval(job.get("UDP").getAsString()));
					Long brPort = job.get("port").getAsLong();
					//if changed broadcast or receiver parameters 
					if (!Settings.getInstance().get("broadcast:broadcast."+brName+".context.connect.address",address).equals(address) || (Long.parseLong(Settings.getInstance().get("broadcast:broadcast."+brName+".context.connect.port","")) != brPort) || !(Toolbox.expandInterval(Settings.getInstance().get("kros:receiver.UdpPK4Jupiter.ports","")).containsAll(rcPort) && (Toolbox.expandInterval(Settings.getInstance().get("kros:receiver.UdpPK4Jupiter.ports","")).size() == rcPort.size())) ){
						// The last entry of the port list and the broadcast port are checked
						// against 65535. The IOException thrown here is answered by the generic
						// parameter-change error.
						if ((rcPort.get(rcPort.size()-1) > 65535) || (brPort > 65535)){
							throw new IOException();
						}
						
						// Broadcasts are stopped and both UDP receivers deactivated before any
						// setting is rewritten, and both are restarted only after the new values
						// are saved.
						Broadcasts.getInstance().stop();
						for (IReceiver rc: Receivers.getInstance().getReceiversList()){
							if (rc.getName().equals("UdpRoot") || rc.getName().equals("UdpPK4Jupiter")){
								rc.setActive(false);
							}
						}
						Receivers.getInstance().stop();
						//clear old settings
						Settings.getInstance().clear("broadcast:broadcast."+brName+".context.connect.address");
						//put new broadcast address
						Settings.getInstance().put("broadcast:broadcast."+brName+".context.connect.address",address);
						Settings.getInstance().clear("broadcast:broadcast."+brName+".context.connect.port");
						//put new broadcast port
						Settings.getInstance().put("broadcast:broadcast."+brName+".context.connect.port",brPort);
						//switch off test option
						Settings.getInstance().clear("broadcast:broadcast."+brName+".context.options.test");
						// Applying new network settings also switches the broadcast test option
						// off.
						Settings.getInstance().put("broadcast:broadcast."+brName+".context.options.test", false);
						
						Settings.getInstance().clear("kros:receiver.UdpPK4Jupiter.ports");
						// For the list [30001, 30002], toString gives "[30001, 30002]" and
						// stripping the brackets stores "30001, 30002". Both UDP receivers get the
						// same list.
						Settings.getInstance().put("kros:receiver.UdpPK4Jupiter.ports", rcPort.toString().substring(1,rcPort.toString().length() - 1));
						Settings.getInstance().clear("kros:receiver.UdpRoot.ports");
						Settings.getInstance().put("kros:receiver.UdpRoot.ports", rcPort.toString().substring(1,rcPort.toString().length() - 1));
						Settings.getInstance().saveSettingsSignal();
						Settings.getInstance().signalUpdate();
						
						
						for (IReceiver rc: Receivers.getInstance().getReceiversList()){
							if (rc.getName().equals("UdpRoot") || rc.getName().equals("UdpPK4Jupiter")){
								rc.setActive(true);
								// Each reactivated receiver is reloaded so it picks up the new
								// ports before Receivers starts.
								Receivers.getInstance().load(rc);
							}
						}
						// restart broadcast and receivers, then force send register
						Broadcasts.getInstance().start();
						Receivers.getInstance().start();
						try {
							// A failed forced register is ignored, so the change still counts as
							// successful.
							Root.getInstance().register(true);
						} catch (Exception e) {
						}
						// Gate sessions are told about the new address and ports through the same
						// message format that sendNetworkInfo uses.
						WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.sendGateData("update", address, brPort, Toolbox.collapseInterval(rcPort)), "WEBSocket sending IP update message exception");
					}
					// Returns true both after a restart and when nothing had changed.
					return true;
				}
				else {
					// send errors
					session.getRemote().sendString(WebSocketToolbox.sendError("Некорректный IP адрес трансляции"));
				}
			} catch (Exception ex) {
				Log.log("WEBSocket", "WEBSocket changing IP/ports exception").error(ex, ex);
				// send errors
				session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка смены параметров трансляции"));
			}
		} else {
			session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
		}
		return false;
	} 
	
	// table of event codes
	private void updateCodeTable(IKrosGateUser requestUser, JsonObject jo) throws IOException {
		try {
			if (WebSocketToolbox.checkPermissions(requestUser, "codes")) {
				//get current codes
				Map<Integer, String[]> map = new ConcurrentHashMap<Integer, String[]>();				
				for (Event event : Event.values()) {
					String[] fields = Settings.getInstance().get("broadcast:broadcast." + brName + ".context.event." + event.getCode(), "").split(",");
					if(fields.length > 3) {
						// When the value has a fourth comma-separated part, it is rejoined onto
						// the third; "false,123,a,b" gives third field "a, b". Only the fourth
						// part is rejoined.
						fields[2] = fields[2] + ", " + fields[3];
					}
					map.put(event.getCode(), fields);
				}
				//read changed codes from page
				Iterator<JsonElement> iter = jo.get("codes").getAsJsonArray().iterator();
				// Broadcasts stay stopped while codes are rewritten. The finally block restarts
				// them even when an entry throws.
				Broadcasts.getInstance().stop();
				try {
					while (iter.hasNext()) {
						JsonObject jobj = iter.next().getAsJsonObject();
						int intKey = jobj.get("code").getAsInt();
						// Only entries with a "blocked" flag and a non-empty contact ID are
						// considered.
						if (jobj.has("blocked") && jobj.has("code") && !jobj.get("contactID").getAsString().equals("")) {
							String[] arr = map.get(intKey);
							//update codes if they differs from current ones
							if (!arr[0].equals(String.valueOf(jobj.get("blocked"))) || !arr[1].equals(jobj.get("contactID").getAsString())) {
								Settings.getInstance().clear("broadcast:broadcast." + brName + ".context.event." + intKey);
								// The third stored field is carried over unchanged. The in-memory
								// Event flag is updated too, so it matches the saved setting.
								Settings.getInstance().put("broadcast:broadcast." + brName + ".context.event." + intKey,
										jobj.get("blocked") + "," + jobj.get("contactID").getAsString() + "," + arr[2]);
								Event.getValue(intKey).setBlocked(jobj.get("blocked").getAsBoolean());
								// Settings are saved once for each changed entry.
								Settings.getInstance().saveSettingsSignal();
								Settings.getInstance().signalUpdate();
							}
						}
					}
				} finally {
					Broadcasts.getInstance().start();
				}
				session.getRemote().sendString(WebSocketToolbox.sendInfo("Таблица перекодировки отредактирована"));
			} else {
				session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
			}
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket changing codes exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка изменения таблицы перекодировки"));
		}
	}
	
	// upgrade version
	private void updateVersion(IKrosGateUser requestUser) throws IOException {
		try {
			// Runs a server upgrade unless another session's update flag is already set.
			// Afterwards the version, preceded by an error message if the upgrade threw, is pushed
			// to every open session.
			if (WebSocketToolbox.checkPermissions(requestUser, "version")) {
				boolean updatePossibility = true;
				// if someone is doing update
				Set<Session> s = NetFactoryGate.getInstance().getWebSockets();
				Iterator<Session> iter = s.iterator();
				while (iter.hasNext()) {
					Session ss = iter.next();
					SessionData sd = NetFactoryGate.getInstance().getSessionData().get(ss);
					// This session's own flag is ignored, so only another session's running
					// upgrade blocks this one.
					if (sd.getEnableUpdate() && session != ss) {
						// update doubling is impossible
						updatePossibility = false;
					}
				}
				if (updatePossibility) {
					// The flag is set before the 15-second wait, so requests from other sessions
					// during that wait are refused.
					NetFactoryGate.getInstance().getSessionData().get(session).setEnableUpdate(true);
					boolean isFailed = false;
					String resp;
					// waiting 15 sec
					Thread.sleep(15000);
					try {
						
						Root.getInstance().upgradeServerVersion("gate", null);
						Thread.sleep(1000);
					} catch (Exception ex) {
						// A failed upgrade is only noted. The flag is still cleared and the
						// version still broadcast below.
						isFailed = true;
					}
					NetFactoryGate.getInstance().getSessionData().get(session).setEnableUpdate(false);
					// send new version info to all sessions
					s = NetFactoryGate.getInstance().getWebSockets();
					iter = s.iterator();
					resp = WebSocketToolbox.makeVersion();
					while (iter.hasNext()) {
						Session ss = iter.next();
						if (isFailed) {
							// Sends are asynchronous futures, so a slow or closed client does not
							// hold up the others.
							ss.getRemote().sendStringByFuture(WebSocketToolbox.sendError("Ошибка обновления сервера"));
						}
						ss.getRemote().sendStringByFuture(resp);
					}
				} else {
					// if version check in progress - sending erros
					session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка обновления. Обновление уже запущено"));
				}
			} else {
				session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
			}
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket upgrade version exception").error(ex, ex);
			session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка обновления сервера"));
		}
	}
	
	/**
	 * Stops envelope delivery to this session by clearing the flag that sendEvents set.
	 */
	private void disableEvents() {
		try {
			// disabling envelopes sending to current session
			NetFactoryGate.getInstance().getSessionData().get(session).setEnableEvents(false);
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket disabling events exception").error(ex, ex);
		}
	}
	
	/**
	 * Clears the config flag. sendConfiguratorData leaves it set after a successful run.
	 */
	private void disableConfig() {
		try {
			// disabling configurator data sending to current session
			NetFactoryGate.getInstance().getSessionData().get(session).setEnableConfig(false);
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket disabling config exception").error(ex, ex);
		}
	}
	
	/**
	 * Releases the code-table edit lock taken in sendCodeTable.
	 */
	private void disableCodes() {
		try {
			// disabling table of event codes editing
			NetFactoryGate.getInstance().getSessionData().get(session).setEnableCodes(false);
		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket disabling codes exception").error(ex, ex);
		}
	}
	
	// deleting devices from gate
	private void deleteDevices(IKrosGateUser requestUser, JsonObject jo) throws IOException {
		// Devices are deleted one by one by the IDs in the array. A failure on one sends an error
		// naming it, and the loop goes on to the next.
		if (WebSocketToolbox.checkPermissions(requestUser, "deleteDevices")) { 
			JsonArray arrayOfDevices = jo.get("devices").getAsJsonArray();
			for (int i = 0; i < arrayOfDevices.size(); i++) {
				IDevice dev = DBCore.getDevices().get(arrayOfDevices.get(i).getAsLong());
				String devNumber = dev.getNumber();
				//remove faults from queue
				if (dev.getFaultStatus().equals(FaultStatus.Fault)){
					NetFactoryGate.getInstance().getNewFaults().get("toRemove").add(dev.getId());
				}
				//try to remove the device
				try {
					WebSocketToolbox.deleteDevice(dev);
					//send new messages to Gate and WebArm
					WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.removeDevice(dev.getId()), "WEBSocket device delete sending exception...");
					WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.removeDevice(dev.getId()), "WEBSocket device delete sending exception...");
				} catch (Exception ex) {
					Log.log("WEBSocket", "WEBSocket delete device exception").error(ex, ex);
					session.getRemote().sendString(WebSocketToolbox.sendError("Ошибка удаления прибора " + devNumber));				
				}
			}
			// This info message is sent after the loop even when some deletions failed.
			session.getRemote().sendString(WebSocketToolbox.sendInfo("Приборы удалены"));
		} else {
			session.getRemote().sendString(WebSocketToolbox.sendError("Отказано в доступе"));
		}
	}	
}
