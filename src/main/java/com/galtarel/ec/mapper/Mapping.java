package com.galtarel.ec.mapper;

import com.galtarel.ec.db.ConnectionManager;
import com.galtarel.ec.server.DocErrorHandler;
import com.galtarel.ec.server.DocStateHolder;
import com.galtarel.ec.server.NewManifest;
import com.galtarel.ec.shared.Manifest;
import com.galtarel.ec.shared.ManifestConstants;
import com.galtarel.ec.shared.dbitems.AgreementItem;
import com.galtarel.ec.shared.dbitems.TargetItem;
import com.galtarel.ec.utility.MeCError;
import com.galtarel.ec.utility.MecException;
import com.galtarel.ec.utility.Utility;
import com.galtarel.ec.utility.errormessage.MecErrorMessage;
import com.galtarel.ec.utility.errormessage.ServerMailSender;
import com.lawson.ec.mapper.utility.DBMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Base class for mapping code. Holds the manifest, the XML mapper, the state of
 * API calls made by the mapping and the database connections used by it.
 * <p>
 * For handling document states, a
 * {@link DocStateHolder} instance is used.
 */
public abstract class Mapping {

	/**
	 * Manifest of the document being transformed.
	 */
	private NewManifest manifest;

	/**
	 * Flag signalizing the usage of a schemaLocation parameter when creating the mapping root element
	 */
	public boolean addSchemaLocation = false;

	/**
	 * Path to schema, may be local or external
	 */
	public String schemaLocation = "";

	/**
	 * UUID of the manifest, set by {@link Mapping#initialize(Manifest, boolean)}.
	 */
	public String strUUID;

	/**
	 * The XML mapper that runs the transformation.
	 *
	 * @see Mapping#runMappping(InputStream, PrintWriter, Properties, Properties, Properties, int)
	 */
	public BasicXMLMapper mapper = null;

	/**
	 * The APICallers currently in use. The key is the field id of the corresponding api call. Used
	 * for exception handling so that all APICallers that are in use are given back to the APICaller pool.
	 */
	protected Hashtable<String, APICaller> apiTable = new Hashtable<>();

	/**
	 * The APICallers with calls that completed successfully are added to the end of the Vector
	 * so that their call statuses can be written on error.
	 */
	protected Vector<String> successfulAPIs = new Vector<>();

	protected Vector<String> errorIgnoredAPIs = new Vector<>();

	/**
	 * True if the last API call returned NOK.
	 */
	public boolean globalNOK = false;

	/**
	 * Set when an API call returns NOK. Unlike globalNOK it is only reset by sendMail.
	 */
	public boolean nokHasOccurred = false;

	/**
	 * true if sendMail should send an error report when a NOK has occurred.
	 */
	private boolean sendMailIfNOK = false;

	/**
	 * Containing the error message of the last API-call causing the nok
	 */
	public String globalError = null;

	/**
	 * StringBuffer to which messages from mappings can be saved. Included in the error report sent by sendMail.
	 */
	public StringBuffer mailString = new StringBuffer();

	/** API reference properties (host, port, user). */
	private Properties apiRefProps;

	/** Database reference properties. */
	private Properties dbRefProps;

	/** MBM status number and message. */
	public String mbmStatusNumber = "", mbmStatusMessage = "";

	/** Variable to store the program of the last MI call. */
	private String lastMIProgram = "";

	/** Variable to store the transaction name of the last MI call. */
	private String lastTransaction = "";

	/** Variable to store the command that was last used for the last MI call. */
	private String commandString = "";

	/** Variable to store input parameters and their values in this map. */
	private HashMap<String, String> inParams = new HashMap<String, String>();

	/**
	 * Flag telling whether we have passed a point of no return. In that case,
	 * we should not return any data to the caller.
	 */
	private boolean pointOfNoReturnFlag = false;

	/** Database access properties. */
	private Map<String,Connection> connectionCache = new HashMap<String,Connection>();
	private Map<String,ConnectionManager.ConnectionProperties> propertiesByKey = new HashMap<String,ConnectionManager.ConnectionProperties>();
	private Map<String,String> schemasByKey = new HashMap<String,String>();

	/**
	 * Map containing all the defined input parameters and their values.
	 */
	public HashMap<String, String> getInParams()
	{
		// Returns the live map, so changes by the caller affect this mapping.
		return inParams;
	}

	/**
	 * Method for adding a new input parameter and its value to the map containing all the
	 * defined input parameters and their values.
	 */
	public void addInParams(String param, String value)
	{
		inParams.put(param, value);
	}

	/**
	 * Method for clearing the map of all input parameters and their values.
	 */
	public void clearInParams()
	{
		inParams.clear();
	}

	/**
	 * Indicates whether the last API call returned OK.
	 * To be used to act upon API calls that returned NOK, but which the mapping
	 * code chose to ignore.
	 */
	public boolean isLastAPICallOK() {
		return !globalNOK;
	}

	/**
	 * Indicates whether any API NOK occured during message processing,
	 * regardless if it has been reported or not.
	 */
	public boolean hasNOKOccurred() {
		return nokHasOccurred;
	}

	/**
	 * Turns on or off the sending of error report.
	 * True means turning it on.
	 * @param on_off
	 */
	public void activateMail(boolean on_off){
		sendMailIfNOK=on_off;
	}

	/**
	 * Returns the last message from a failed API-call
	 * @return String
	 */
	public String getLastAPIMessage(){
		return globalError;
	}

	public boolean setManifestInfo(String key, String info) {
		//not more than 1024 characters for the info, and only the following can be changed.
		if (info.length() > 1024) {
			return false;
		}
		if (key.startsWith("map:")  || key.startsWith(ManifestConstants.CONTROL_PROPERTIES_PREFIX) || key.startsWith(ManifestConstants.DAF_MANIFEST_ITEM_PREFIX)) {
			manifest.putItem(key,  info);
			return true;
		}
		return false;
	}

	/**
	 * Manually launches the mail sending functions.
	 * After sending, nokHasOccurred is set to false, as is mailString.
	 */
	public void sendMail(){
		// Reports only when a NOK occurred and mail is activated. Afterwards nokHasOccurred and
		// mailString are reset, but successfulAPIs is kept, so later reports list those APIs
		// again.
		if(nokHasOccurred && sendMailIfNOK){
			MecErrorMessage msg = ServerMailSender.getMailInstance();
			msg.setManifest(manifest);
			msg.addSentenceToUserInfo(getSuccesfulAPIs()+mailString.toString());
			DocErrorHandler.sendReport(msg);
			nokHasOccurred=false;
			mailString=new StringBuffer();
		}
	}

	/**
	 * Entry point of the mapping code.
	 */
	public abstract void mapMain();

	/**
	 * Returns the M3 host, port or user for the com:mvx keys, otherwise the
	 * manifest item with the given key, otherwise the value of a matching
	 * agreement target. Returns null if nothing is found.
	 *
	 * @param key a String to identify the manifest information
	 *
	 * @return a String representing the manifest data
	 */
	public String getManifestInfo(String key) {
		if (key == null) {
			return null;
		} else if (key.equalsIgnoreCase("com:mvxHost")) {
			return apiRefProps.getProperty("Host");
		} else if (key.equals("com:mvxPort")) {
			return apiRefProps.getProperty("Port");
		} else if (key.equals("com:mvxUser")) {
			return apiRefProps.getProperty("User");
		}

		// A manifest item with this key takes precedence over agreement targets.
		String value = manifest.getItem(key);
		if (value != null) {
			return value;
		}
		AgreementItem aItem = manifest.getAgreement();
		List<TargetItem> targets = (aItem != null ? (aItem.getTargetGroup() != null ? aItem.getTargetGroup().getTargets() : null) : null );
		// The loop does not stop at the first match, so the last target whose name matches
		// (ignoring case) wins.
		for (int i=0; targets != null && i<targets.size(); i++) {
			TargetItem item = targets.get(i);
			if (item.getName().equalsIgnoreCase(key)) {
				value = item.getValue();
			}
		}
		return value;
	}

	/**
	 * Initializes the transformation engine with the specified
	 * manifest, using a StAX or an AXIOM based mapper.
	 */
	public void initialize(Manifest manifest, boolean useStax){
		// The manifest must be a NewManifest, or the cast throws ClassCastException.
		this.manifest = (NewManifest) manifest;
		strUUID = manifest.getUUID();
		if(useStax){
			mapper = new XMLMapperStAX();
		}//use AXIOM
		else{
			mapper = new XMLMapperAxiom();
		}
	}

	/**
	 * Initializes the MBM Status transformation engine with the specified manifest.
	 */
	public void initialize(Manifest manifest) {
		// This variant does not set strUUID.
		this.manifest = (NewManifest) manifest;
		mapper = new MBMStatusMapper();
	}

	/**
	 * Runs the transformation engine with the specified source, target
	 * document and property buffers. One of the initialize methods
	 * must have been called prior to this call.
	 *
	 * @throws IOException is thrown if there is an IO error
	 * @throws SAXException is thrown if there is an SAX error
	 * @throws Exception is thrown if there is any other type of error
	 */
	public void runMappping(InputStream ins, PrintWriter outs, Properties apiRef, Properties mappingProps, Properties dbRef, int currentMapping) throws IOException, SAXException, MecException, Exception
    {
		try{
			apiRefProps=apiRef;
			dbRefProps = dbRef;
			if (dbRefProps != null) {
				// Normalises the schema so it ends with a dot. Example: "LIB" becomes "LIB.",
				// while "LIB." and "" stay as they are, and a missing schema becomes "".
				String schema = dbRefProps.getProperty("Schema");
				if (schema == null) {
					schema = "";
				} else if (!schema.isEmpty() && !schema.endsWith(".")) {
					schema += ".";
				}
				// A missing or non-numeric "Transaction Isolation" makes Integer.valueOf throw
				// NumberFormatException. The catch below rethrows it as is.
				ConnectionManager.ConnectionProperties defaultConnProps = ConnectionManager.ConnectionProperties.newBuilder()
						.setDriver(dbRefProps.getProperty("Driver"))
						.setUri(dbRefProps.getProperty("URL"))
						.setDatabaseName(dbRefProps.getProperty("DB Name"))
						.setUser(dbRefProps.getProperty("User"))
						.setPassword(dbRefProps.getProperty("Password"))
						.setAutoCommit(false)
						.setTransactionIsolation(
								Integer.valueOf(dbRefProps.getProperty("Transaction Isolation")))
						.build();
				// Only the "default" key is registered here. getConnection and getSchema return
				// null for any other key.
				propertiesByKey.put("default", defaultConnProps);
				schemasByKey.put("default", schema);
			}
			mapper.initialize(manifest, ins, apiRef, mappingProps, dbRef, currentMapping);
			mapper.buildDoc(this, outs);
			for (int i=0; i<successfulAPIs.size(); i++){
				cat.debug(manifest.getUUID()+"[:] Succesfully Ran API=>"+successfulAPIs.get(i));
			}
			// The output is flushed only when the whole mapping succeeded.
			outs.flush();
        }
        catch(Exception e)//wraps cancel and MecException with the successful APIs, otherwise rethrows original exception
        {
        	// On failure the successful APIs are logged at info level; on success they are logged
        	// only at debug.
        	for (int i=0; i<successfulAPIs.size(); i++){
				cat.info(manifest.getUUID()+"[:] Succesfully Ran API=>"+successfulAPIs.get(i));
			}
        	// MappingCancelException and MecException are rethrown with the list of successful
        	// APIs attached. MeCError is tested before MecException, so it is always rethrown
        	// unchanged.
        	if(e instanceof MappingCancelException){
        		throw new MappingCancelException(getSuccesfulAPIs(),e);
        	} else if (e instanceof MeCError) {
        		throw e;
        	} else if(e instanceof MecException){
        		throw new MecException(getSuccesfulAPIs(),e);
        	}
        	else {
	            throw e;
        	}
        }
	}

	/**
	 * Returns the successfully run API names as a String.
	 * @return a String containing all the API names.
	 */
	protected String getSuccesfulAPIs(){
		StringBuffer msg = new StringBuffer("");
		for (int i=0; i<successfulAPIs.size(); i++){
			msg.append("Succesfully ran MI/API=>").append(successfulAPIs.get(i)).append("\n");
		}
		return msg.toString();
	}

	/**
	 * Builds a string of an errorMessage. Based on the successEndPos we are verifying
	 * that the lenght is actually exist. It is done for be able to avoid the exception.
	 */
	protected String getErrorResult(String errorMessage, int successStartPos, int successEndPos){
		String returnString = "";
		// A null or blank message, or a start at or past its end, yields "". An end beyond the
		// message is clamped. Example: for a 20-character message with start 5 and end 40, the
		// result is characters 5-20, trimmed.
		if (errorMessage != null && errorMessage.trim().length() > 0 && successStartPos < errorMessage.length()) {
			//if already got wrong end position set it to the end of the string
			//it will not show up but it is better then an exception
			int endPoint = errorMessage.length();
			if(successEndPos < errorMessage.length())
				endPoint = successEndPos;
			returnString = errorMessage.substring(successStartPos,endPoint).trim();
		}
		return	returnString;
	}


	/**
	 * Runs the transformation without input stream, output writer or database properties.
	 */
	public void runMappping(Properties apiRef, Properties mappingProps, int currentMapping) throws IOException, SAXException, MecException {
		apiRefProps = apiRef;
		// No database properties are passed, so no connection key is registered and getConnection
		// returns null.
		mapper.initialize(manifest, null, apiRef, mappingProps, null, currentMapping);
		mapper.buildDoc(this,null);
	}

	public String getMvxHost(){
		return apiRefProps.getProperty("Host");
	}

	public String getMvxPort(){
		return apiRefProps.getProperty("Port");
	}

	public String getMvxUser(){
		return apiRefProps.getProperty("User");
	}

	public Manifest getManifest() {
		return manifest;
	}

	/**
	 * Aborts the processing of the current message.
	 */
	public void abort() {
		throw new MappingCancelException("Message processing aborted");
	}

	/**
	 * Aborts the processing of the current message with the argument string as message.
	 */
	public void abort(String msg) {
		throw new MappingCancelException(msg);
	}

	/**
	 * Logger to be used by Mapping code.
	 */
    public Logger cat = Logger.getLogger("generated.mapping."+getClass().getName());

	/**
	 * Sets the status in M3 for an outbound message, using MNS260MI.UpdMBMStatus.
	 *
	 * @param statusNumber
	 *            = The outbound MBM status that will be set in M3 for the
	 *            message with no 21 - 90
	 *
	 * @param statusMessage
	 *            = The message that should be used.
	 *
	 * @param ignoreError
	 *            = Indicates whether NOK messages should be ignored or not when updating MBM status.
	 */
	public void setOutboundMBMStatus (int statusNumber, String statusMessage, boolean ignoreError) {
		String outboundMBMIdentifier = manifest.getItem(ManifestConstants.MVX_MBM_IDENTIFIER);

		// Without API properties or a non-empty MBM identifier in the manifest, the call is
		// skipped silently.
		if(apiRefProps == null || outboundMBMIdentifier == null || outboundMBMIdentifier.equals("") ){
			return;
		}

		// Only statuses 21 to 90 inclusive are sent. Anything else is logged and dropped without
		// an API call.
		if (statusNumber >= 21 && statusNumber <= 90) {
			//Trim the message if it is longer than 78 characters because MI only supports 78 characters
			String formattedMessage = Utility.getFormattedMessage(statusMessage, manifest);
			// Example: a 100-character formatted message is cut to its first 78 characters, and
			// the full text is logged first.
			if (formattedMessage != null && formattedMessage.length() > 78) {
				cat.info(manifest.getUUID() + "[:] Message is longer than 78 characters. " +
						"Message will be trimmed automatically. " +
						"Untrimmed message=>" + formattedMessage);
				formattedMessage = formattedMessage.substring(0, 78);
			}

			boolean runFailed = false;

			// clearOut must run before run(). It resets bNOK, and a stale true left from an
			// earlier NOK would make run() rethrow a later unrelated failure unwrapped.
			mapping_MNS260MI_UpdMBMStatus.clearIn();
			mapping_MNS260MI_UpdMBMStatus.clearOut();
			if (ignoreError) {
				try {
					mapping_MNS260MI_UpdMBMStatus.run(outboundMBMIdentifier, String.valueOf(statusNumber), formattedMessage);
				} catch (Exception e) {
					runFailed = true;
					cat.warn(manifest.getUUID() + "[:] Problem updating MBM status. Ignoring NOK." , e);
					// Ignoring the error resets globalNOK, so isLastAPICallOK() reports true.
					// nokHasOccurred stays set, so sendMail still reports the NOK.
					globalNOK = false;
				}
			} else {
				mapping_MNS260MI_UpdMBMStatus.run(outboundMBMIdentifier, String.valueOf(statusNumber), formattedMessage);
			}

			String lmdt = mapping_MNS260MI_UpdMBMStatus.oLMDT;
			String lmtm = mapping_MNS260MI_UpdMBMStatus.oLMTM;
			String message = "The outbound MBM status " + statusNumber + " is set in M3 for the message " +
					outboundMBMIdentifier + " at " + lmdt + " " + lmtm;
			// After an ignored failure, LMDT and LMTM may be null, so the success line is skipped.
			if(!runFailed)
				cat.info(manifest.getUUID() + "[:] " + message);

		} else {
			cat.warn(manifest.getUUID() + "[:] Invalid status provided. Ignoring status update.");
		}
	}

	/**
	 * Add adds an MBM Log message to an outbound message using MNS260MI.AddMBMLog
	 *
	 * @param logMessage
	 *            = The message that should be logged.
	 *
	 * @param ignoreError
	 *            = Indicates whether NOK messages should be ignored or not when adding MBM log.
	 */
	public void addOutboundMBMLog(String logMessage, boolean ignoreError) {
		String outboundMBMIdentifier = manifest.getItem(ManifestConstants.MVX_MBM_IDENTIFIER);

		if(apiRefProps == null || outboundMBMIdentifier == null || outboundMBMIdentifier.equals("") ){
			return;
		}

		boolean runFailed = false;

		mapping_MNS260MI_AddMBMLog.clearIn();
		mapping_MNS260MI_AddMBMLog.clearOut();
		if (ignoreError) {
			try {
				mapping_MNS260MI_AddMBMLog.run(outboundMBMIdentifier, logMessage);
			} catch (Exception e) {
				runFailed = true;
				cat.warn(manifest.getUUID() + "[:] Problem Adding Log. Ignoring NOK." , e);
				// On an ignored failure, nothing is logged and the method returns at once.
				globalNOK = false;
				return;
			}
		} else {
			mapping_MNS260MI_AddMBMLog.run(outboundMBMIdentifier, logMessage);
		}

		String rgdt = mapping_MNS260MI_AddMBMLog.oRGDT;
		String rgtm = mapping_MNS260MI_AddMBMLog.oRGTM;
		String message = "The outbound MBM log " + logMessage + " is added in M3 for the message " +
				outboundMBMIdentifier + " at " + rgdt + " " + rgtm;
		if(!runFailed)
			cat.info(manifest.getUUID() + "[:] " + message);
	}

	/**
	 * Method to set the MI Program, that was used for the last API call before this, to
	 * the provided parameter.
	 */
	public void setLastMIProgram(String lastMI)
	{
		this.lastMIProgram = lastMI;
	}

	/**
	 * Method to retrieve the MI Program that was used for the last API call fired by this mapping
	 * before the current point in the transformation.
	 */
	public String getLastMIProgram()
	{
		return this.lastMIProgram;
	}

	/**
	 * Method to set the MI Transaction, that was used for the last API call before this,
	 * to the provided parameter.
	 */
	public void setLastTransaction(String lastTransaction)
	{
		this.lastTransaction = lastTransaction;
	}

	/**
	 * Method to retrieve the MI Transaction that was used for the last API call fired by this mapping
	 * before the current point in the transformation.
	 */
	public String getLastTransaction()
	{
		return this.lastTransaction;
	}

	/**
	 * Method for setting the value of this element. This is a value that is provided by the server.
	 */
	public void setCommandString(String commandString)
	{
		this.commandString = commandString;
	}

	/**
	 * Method for retrieving the value of this element. This is a value that is provided by the server.
	 *
	 * @return a String containing the value for this element.
	 */
	public String getCommandString()
	{
		return this.commandString;
	}

	/**
	 * There is a single instance per Mapping and it is reused by every call. Its ID is the
	 * apiTable key while the caller is in use.
	 */
	private Mapping_MNS260MI_UpdMBMStatus mapping_MNS260MI_UpdMBMStatus = new Mapping_MNS260MI_UpdMBMStatus("a29dd124-5ef7-4f5a-8d2e-dd7027265a22","/MNS260MI/UpdMBMStatus");
	class Mapping_MNS260MI_UpdMBMStatus{

		String ID;
		String fPath;
		boolean bNOK;
		String error;

		String oLMDT;
		String oLMTM;

		String iMBMI;
		String iSTAT;
		String iMSGD;

		Mapping_MNS260MI_UpdMBMStatus(String id, String path){
			ID = id;
			fPath = path;
		}

		void clearOut(){
			oLMDT=null;
			oLMTM=null;

			bNOK = false;
			error = null;
		}

		void clearIn(){
			iMBMI=null;
			iSTAT=null;
			iMSGD=null;
		}

		void run(String inMBMI, String inSTAT, String inMSGD){
			iMBMI=inMBMI;
			iSTAT=inSTAT;
			iMSGD=inMSGD;
			APICaller caller = null;
			try{
				caller = mapper.getAPICaller("MNS260MI");
				// The caller is kept in apiTable while in use, so it can be handed back to the
				// pool if an exception escapes.
				apiTable.put(ID, caller);
				caller.clearRecord();
				// Fixed-width MNS260MI record: transaction name at 0-15, MBMI at 15-51 (36 wide),
				// STAT at 51-53 (2 wide), MSGD at 53-131 (78 wide). The 78 matches the trim in
				// setOutboundMBMStatus.
				caller.setRecord(0, 15, "UpdMBMStatus");
				caller.setRecord(15, 36, iMBMI);
				caller.setRecord(51, 2, iSTAT);
				caller.setRecord(53, 78, iMSGD);

				String result = caller.callMI();

				// The caller is released and set to null before the NOK check. The MeCError thrown
				// for a NOK therefore does not release it a second time in the catch block.
				mapper.releaseAPICaller(caller);
				caller = null;
				apiTable.remove(ID);

				bNOK = result.startsWith("NOK");
				globalNOK = bNOK;
				if(bNOK){
					error = result;
					//Record the M3 error
					if(globalNOK){
						nokHasOccurred = globalNOK;
						// globalError keeps the NOK response from the 16th character onward.
						globalError=error.substring(15);
						mailString.append("\r\nMNS260MI returned " + error);
					}
					throw new MeCError(getErrorMsg());
				}

				int length = result.length();
				// The response is read by position: LMDT from 15-25 (10 characters) and LMTM from
				// 25-31 (6 characters). A response shorter than 31 characters makes getResult
				// throw MeCError.
				oLMDT = getResult(result, 15, 25, length);
				oLMTM = getResult(result, 25, 31, length);

			}catch(RuntimeException e){
				if(caller != null){
					apiTable.remove(ID);
					mapper.releaseAPICaller(caller);
					caller = null;
				}
				// A NOK's MeCError already carries the API message, so it passes through
				// unchanged. Any other runtime failure is wrapped with the input values.
				if(bNOK){
					throw e;
				}
				else{
					throw new MeCError(getErrorMsg(),e);
				}
			}
		}

		String getErrorMsg(){
			StringBuffer msg = new StringBuffer("The API "+fPath+" generated an exception.\n");
			if(error != null){
				msg.append("Message from API is: ").append(error);
			}
			msg.append("\nInput to the API is:");
			msg.append("\nMBMI: '").append(iMBMI).append("'");
			msg.append("\nSTAT: '").append(iSTAT).append("'");
			msg.append("\nMSGD: '").append(iMSGD).append("'");
			return msg.toString();
		}

		String getResult(String result, int start, int offset, int length){
			if(offset > length){
				StringBuffer error = new StringBuffer("Error when extracting M3 response.\n");
				error.append("Tried to extract more data than sent from M3.\n");
				error.append("M3 sent a response containing ").append(length).append(" characters.\n");
				// Reports positions counting from 1, so start 15 is shown as character 16. The end
				// bound is exclusive.
				error.append("Tried to read from character ").append(start + 1).append(" to character ").append(offset).append(".\n");
				error.append("Response is: ").append(result).append(".\n");
				error.append("Please check your API program and the meta data of the API.");
				throw new MeCError(error.toString());
			}
			else{
				return result.substring(start,offset);
			}
		}
	}

	private Mapping_MNS260MI_AddMBMLog mapping_MNS260MI_AddMBMLog = new Mapping_MNS260MI_AddMBMLog("2fe7b64d-2bad-45eb-a672-cc9be9023ba0","/MNS260MI/AddMBMLog");
	class Mapping_MNS260MI_AddMBMLog{

		String ID;
		String fPath;
		boolean bNOK;
		String error;

		String oRGDT;
		String oRGTM;

		String iMBMI;
		String iDATA;

		Mapping_MNS260MI_AddMBMLog(String id, String path){
			ID = id;
			fPath = path;
		}

		void clearOut(){
			oRGDT=null;
			oRGTM=null;

			bNOK = false;
			error = null;
		}

		void clearIn(){
			iMBMI=null;
			iDATA=null;
		}

		void run(String inMBMI, String inDATA){
			iMBMI=inMBMI;
			iDATA=inDATA;
			APICaller caller = null;
			try{
				caller = mapper.getAPICaller("MNS260MI");
				apiTable.put(ID, caller);
				caller.clearRecord();
				// Same layout as UpdMBMStatus up to MBMI. DATA then takes 51-307, which is 256
				// characters.
				caller.setRecord(0, 15, "AddMBMLog");
				caller.setRecord(15, 36, iMBMI);
				caller.setRecord(51, 256, iDATA);

				String result = caller.callMI();

				mapper.releaseAPICaller(caller);
				caller = null;
				apiTable.remove(ID);

				bNOK = result.startsWith("NOK");
				globalNOK = bNOK;
				if(bNOK){
					error = result;
					//Record the M3 error
					if(globalNOK){
						nokHasOccurred = globalNOK;
						globalError=error.substring(15);
						mailString.append("\r\nMNS260MI returned " + error);
					}
					throw new MeCError(getErrorMsg());
				}

				// if NOK == false then parse response message
				int length = result.length();
				// RGDT from 15-25 and RGTM from 25-31. A response shorter than 31 characters
				// throws MeCError.
				oRGDT = getResult(result, 15, 25, length);
				oRGTM = getResult(result, 25, 31, length);

			}catch(RuntimeException e){
				if(caller != null){
					apiTable.remove(ID);
					mapper.releaseAPICaller(caller);
					caller = null;
				}
				if(bNOK){
					throw e;
				}
				else{
					throw new MeCError(getErrorMsg(),e);
				}
			}
		}

		String getErrorMsg(){
			StringBuffer msg = new StringBuffer("The API "+fPath+" generated an exception.\n");
			if(error != null){
				msg.append("Message from API is: ").append(error);
			}
			msg.append("\nInput to the API is:");
			msg.append("\nMBMI: '").append(iMBMI).append("'");
			msg.append("\nDATA: '").append(iDATA).append("'");
			return msg.toString();
		}

		String getResult(String result, int start, int offset, int length){
			if(offset > length){
				StringBuffer error = new StringBuffer("Error when extracting M3 response.\n");
				error.append("Tried to extract more data than sent from M3.\n");
				error.append("M3 sent a response containing ").append(length).append(" characters.\n");
				error.append("Tried to read from character ").append(start + 1).append(" to character ").append(offset).append(".\n");
				error.append("Response is: ").append(result).append(".\n");
				error.append("Please check your API program and the meta data of the API.");
				throw new MeCError(error.toString());
			}
			else{
				return result.substring(start,offset);
			}
		}
	}

	/**
	 * Sets the pointOfNoReturnFlag to true and informs the document state holder that
	 * documents created should be non-recoverable.
	 */
	public void setUnrecoverableFlag() {
		// Only the first call notifies DocStateHolder; later calls do nothing. setRecoverableFlag
		// notifies on every call.
		if (!pointOfNoReturnFlag) {
			pointOfNoReturnFlag = true;
			DocStateHolder.getInstance().setIsRecoverable(manifest, false);
		}
	}

	/**
	 * Sets the pointOfNoReturnFlag to true (if recoverable is false), or false
	 * (if recoverable is true) and informs the document state holder that
	 * documents created should be recoverable or non-recoverable
	 * depending on the pointOfNoReturnFlag.
	 */
	public void setRecoverableFlag(boolean recoverable) {
		pointOfNoReturnFlag = !recoverable;
		DocStateHolder.getInstance().setIsRecoverable(manifest, recoverable);
	}

	/**
	 * If the flag is set to false, then we have passed a point of no
	 * return, and any output generated thus far should not be returned
	 * to the caller.
	 */
	public boolean getRecoverableFlag() {
		return !pointOfNoReturnFlag;
	}

	/**
	 * Returns a boolean signalling if "key" exists in the DB map. True if a value is associated with the key.
	 *
	 * @param key the key that is searched for
	 */
	public boolean containsKey(String key) {
		try {
			return DBMap.containsKey(key);
		} catch (MecException  e) {
			// Failures are logged and mapped to false, so false means either absent or failed.
			cat.error(manifest.getUUID() + "[:] Problem occured when calling containsKey.", e);
			return false;
		}
	}

	/**
	 * Returns a boolean signalling if the add of key "key" with value "value" was successfull.
	 *
	 * @param key the key that the method is adding
	 * @param value the value that the method is adding to the key
	 */
	public boolean put(String key, String value) {
		try {
			return DBMap.put(key, value);
		} catch (MecException e) {
			cat.error(manifest.getUUID() + "[:] Problem occured when calling put. ", e);
			return false;
		}
	}

	/**
	 * Returns the value associated with the key "key" or null if no value is associated with the key.
	 *
	 * @param key the key that is searched for
	 */
	public String get(String key) {
		try {
			// Failures are logged and mapped to null, the same value as a missing key.
			return DBMap.get(key);
		} catch (MecException e) {
			cat.error(manifest.getUUID() + "[:] Problem occured when calling get.", e);
			return null;
		}
	}

	/**
	 * Returns a boolean signalling if the remove was successfull. If no key 'key' exists, false is returned.
	 *
	 * @param key the key that the method is removing
	 */
	public boolean remove(String key) {
		try {
			return DBMap.remove(key);
		} catch (MecException e) {
			cat.error(manifest.getUUID() + "[:] Problem occured when calling remove.", e);
			return false;
		}
	}

	protected String getSchema(String type) {
		return schemasByKey.get(type);
	}

	/**
	 * Opens at most one connection per key and caches it until it is released. Returns null if no
	 * properties are registered for the key.
	 */
	protected Connection getConnection(String type) throws SQLException {
		Connection conn = connectionCache.get(type);
		if (conn == null) {
			ConnectionManager.ConnectionProperties cp = propertiesByKey.get(type);
			if (cp != null) {
				conn = ConnectionManager.getInstance().getConnection(cp);
				connectionCache.put(type, conn);
			}
		}
		return conn;
	}

	protected void releaseConnection(String type) {
		returnConnection(connectionCache.remove(type));
	}

	protected void releaseAllConnections() {
		// Entries are removed through the iterator so the map can be emptied while it is being
		// traversed.
		Iterator<Map.Entry<String, Connection>> i = connectionCache.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String,Connection> e = i.next();
			returnConnection(e.getValue());
			i.remove();
		}
	}

	/**
	 * Connections use autocommit off, so anything the mapping did not commit is rolled back. Each
	 * step swallows its own failure, so close still runs after a failed rollback.
	 */
	private void returnConnection(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (Throwable ignore) {}
			try {
				conn.close();
			} catch (Throwable ignore) {}
		}
	}

}
