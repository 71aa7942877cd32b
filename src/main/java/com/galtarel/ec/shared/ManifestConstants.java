/*
 * Defines the string keys for manifest items and control properties, grouped by prefixes such as
 * cmn:, com:, map:, agr:, mvx:, env:, cems: and ord:. It also lets callers look a key up by its
 * Java field name. On first use, getConstant builds a shared Hashtable under double-checked
 * locking on a private mutex. A throwaway instance made by the private constructor reads each
 * non-null public field by reflection and publishes the filled table to the volatile static ht.
 * After that, lookups read the table without taking the lock.
 */
package com.galtarel.ec.shared;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.apache.log4j.Category;

public class ManifestConstants
{
	/**
	 * Logger used only to report a failure to build the lookup table in getConstant.
	 */
	private static Category cat = Category.getInstance(ManifestConstants.class.getName());
  
	/**
	 * Calling intern on a new String returns the pooled instance, which is the same object as the
	 * equal literal, so reference comparisons against these constants behave like comparisons with
	 * literals.
	 */
	public static final String CONTROL_PROPERTIES_PREFIX = new String("agr:").intern();
	public static final String DAF_MANIFEST_ITEM_PREFIX = new String("daf:").intern();
	public static final String MVX_MBM_IDENTIFIER = new String("mvx:mbmIdentifier").intern(); 
	public static final String THIS_NAME = new String("ManifestConstants").intern();
	public static final String UUID = new String( "UUID").intern();
	public static final String CMN_UUID = new String( "CMN:UUID").intern(); 
	
	public static final String CMN_QUEUED_AT = new String("cmn:queuedAt").intern(); 
	public static final String CMN_LAST_PROCESSED_AT = new String("cmn:lastProcessedAt").intern(); 
	public static final String CMN_FINISHED_AT = new String("cmn:finishedAt").intern(); 
	
	public static final String CMN_AGREEMENT = new String("cmn:agreement").intern(); 
	public static final String CMN_IS_UPDATED = new String("cmn:isUpdated").intern();
    public static final String CMN_IS_RECOVERED = new String("cmn:isRecovered").intern();
    /**
     * These three fields have no initializer and are not final, so they are null unless assigned
     * elsewhere. The table is built only once, on the first getConstant call, so only their values
     * at that moment are ever visible through getConstant.
     */
    public static String CMN_AGREEMENT_CUSTOM;
    public static String AGREEMENT_DEFAULT_ITEM;
    public static String AGREEMENT_TITLE;
	
	public static final String CMN_AGREEMENT_ID = new String("cmn:agreementId").intern(); 
	public static final String CMN_PARTNER = new String("cmn:partner").intern();
    /**
     * Same as the agreement fields above: null unless assigned, and captured in the lookup table
     * only as they stand when it is first built.
     */
    public static String CMN_PARTNER_CUSTOM;
    public static String PARTNER_DEFAULT_ITEM;
    public static String PARTNER_TITLE;
	
	public static final String COM_SOAP_UUID = new String("com:soapUUID").intern();
	public static final String COM_PAYLOADS_UUID = new String("com:payloadsUUID").intern();
	public static final String COM_RECIEVED_AT = new String("com:recievedAt").intern();
	public static final String COM_FILENAME = new String("com:fileName").intern();
	
	public static final String COM_MQ_CORRILATION_ID = new String("com:mqCorrID").intern();
	public static final String COM_MQ_MSG_ID = new String("com:mqMsgID").intern();
	public static final String COM_NAME = new String("com:name").intern();
	public static final String COM_PROTOCOL = new String("com:protocol").intern();
    /**
     * Plain string literals are already interned by the language, so these constants behave the
     * same as the intern-built ones above.
     */
    public static final String COM_ION_PRIMARY_KEY = "com:ionPrimaryKey";
    public static final String COM_ION_CREATED_DATE_TIME = "com:ionCreatedDateTime";
    public static final String COM_ION_ENCODING = "com:ionEncoding";
    public static final String MAP_ION_TENANT_ID = "map:ionTenantId";
    public static final String MAP_ION_REFERENCE_ID = "map:ionReferenceId";
    public static final String COM_ION_MESSAGE_ID = "com:ionMessageId";
    public static final String MAP_ION_MESSAGE_ID = "map:ionMessageId";
    public static final String COM_ION_VARIATION_ID = "com:ionVariationId";
    public static final String MAP_ION_VARIATION_ID = "map:ionVariationId";
    public static final String COM_ION_MESSAGE_PRIORITY = "com:ionMessagePriority";
    public static final String MAP_ION_MESSAGE_PRIORITY = "map:ionMessagePriority";
    public static final String AGR_ION_MESSAGE_PRIORITY = "agr:ionMessagePriority";
    public static final String COM_ION_FROM_LOGICAL_ID = "com:ionFromLogicalId";
    public static final String MAP_ION_FROM_LOGICAL_ID = "map:ionFromLogicalId";
    public static final String AGR_ION_FROM_LOGICAL_ID = "agr:ionFromLogicalId";
    public static final String MAP_ION_TO_LOGICAL_ID = "map:ionToLogicalId";
    public static final String AGR_ION_TO_LOGICAL_ID = "agr:ionToLogicalId";
    public static final String MAP_ION_BOD_TYPE = "map:ionBODType";
    public static final String AGR_ION_BOD_TYPE = "agr:ionBODType";
    public static final String MAP_ION_BOD_ID = "map:ionBODId";
    public static final String AGR_ION_BOD_ID = "agr:ionBODId";
    public static final String MAP_ION_ACCOUNTING_ENTITY = "map:ionAccountingEntity";
    public static final String AGR_ION_ACCOUNTING_ENTITY = "agr:ionAccountingEntity";
    public static final String MAP_ION_LOCATION = "map:ionLocation";
    public static final String AGR_ION_LOCATION = "agr:ionLocation";
    public static final String MAP_ION_DOCUMENT_ID = "map:ionDocumentId";
    public static final String AGR_ION_DOCUMENT_ID = "agr:ionDocumentId";
    public static final String MAP_ION_REVISION = "map:ionRevisionId";
    public static final String AGR_ION_REVISION = "agr:ionRevisionId";
    public static final String MAP_ION_BATCH_ID = "map:ionBatchId";
    public static final String AGR_ION_BATCH_ID = "agr:ionBatchId";
    public static final String MAP_ION_BATCH_SEQUENCE = "map:ionBatchSequence";
    public static final String AGR_ION_BATCH_SEQUENCE = "agr:ionBatchSequence";
    public static final String MAP_ION_BATCH_SIZE = "map:ionBatchSize";
    public static final String AGR_ION_BATCH_SIZE = "agr:ionBatchSize";
    public static final String MAP_M3BE_VERSION = "map:m3beVersion";
    public static final String MAP_M3BE_TENANT_ID = "map:m3beTenantID";
    public static final String MAP_M3BE_ACCOUNTING_ENTITY_ID = "map:m3beAccountingEntityID";
    public static final String MAP_M3BE_LOCATION_ID = "map:m3beLocationID";
    public static final String AGR_ION_TEST = "agr:ionTest";

	/**
	 * Indicates the name of the sender's protocol.
	 */
	public static final String SND_PROTOCOL_NAME = new String("snd:protocolName").intern();
	/**
	 * Indicates the name of the sender's channel.
	 */
	public static final String SND_CHANNEL_NAME = new String("snd:channelName").intern();

	/**
	 * Defines the end receiver's identifier
	 */
	public static final String ENV_TO = new String("env:to").intern(); 
	/**
	 * Defines the end sender's identifier
	 */
	public static final String ENV_FROM = new String("env:from").intern();
	/**
	 * Defines the document's URI
	 */
	public static final String ENV_URI = new String("env:URI").intern();
	public static final String ENV_IDENTITY = new String("env:identity").intern();
	
	/**	
	 * Set to true for test messages and false for production
	 */
	public static final String CMN_TEST = new String("cmn:test").intern(); 
	
	//Manifest constant related to mvx-specific values 
	//-------------------------------	
	public static final String MVX_HOST = new String("mvx:host").intern();
	public static final String MVX_SENDER_ID = new String("mvx:sender_id").intern();
	public static final String MVX_RECIPIENT_ID = new String("mvx:recipient_id").intern();
	public static final String MVX_SUBMITTER_ID = new String("mvx:submitter_id").intern();
	public static final String MVX_IDENTITY = new String("mvx:identity").intern();
	public static final String MVX_JOB_NUMBER = new String("mvx:jobNr").intern();
    public static final String MVX_ENVIRONMENT = new String("mvx:env").intern();
    public static final String MVX_PROGRAM = new String("mvx:pgm").intern();
	public static final String MVX_SEND_REF_ID_1 = new String("mvx:sndRefID1").intern();
	public static final String MVX_SEND_REF_DATA_1 = new String("mvx:sndRefData1").intern();
	public static final String MVX_SEND_REF_ID_2 = new String("mvx:sndRefID2").intern();
	public static final String MVX_SEND_REF_DATA_2 = new String("mvx:sndRefData2").intern();
	public static final String MVX_SEND_REF_ID_3 = new String("mvx:sndRefID3").intern();
	public static final String MVX_SEND_REF_DATA_3 = new String("mvx:sndRefData3").intern();
	public static final String MVX_RCP_REF_ID_1 = new String("mvx:rcpRefID1").intern();
	public static final String MVX_RCP_REF_DATA_1 = new String("mvx:rcpRefData1").intern();
	public static final String MVX_RCP_REF_ID_2 = new String("mvx:rcpRefID2").intern();
	public static final String MVX_RCP_REF_DATA_2 = new String("mvx:rcpRefData2").intern();
	public static final String MVX_RCP_REF_ID_3 = new String("mvx:rcpRefID3").intern();
	public static final String MVX_RCP_REF_DATA_3 = new String("mvx:rcpRefData3").intern();
	//end mvx-specific names
    
    // ECOM manifest constants
    public static final String ECOM_DETECTION_CLASS = new String("ECOM.DetectionClass").intern(); 
   
    /**
     * Lock object for the one-time table build, kept private so no outside code can synchronize on
     * it and stall the build.
     */
    private static final Object mutex = new Object();
    /**
     * Maps a field name to its value, for example "ENV_TO" to "env:to". It stays null until the
     * first successful build. Because it is volatile, a thread that sees the non-null reference
     * also sees the fully filled table.
     */
    private static volatile Hashtable ht = null;

    /**
	 * Constant for the AppRef
	 */
	public static final String CEMS_APRF = new String("cems:AppRef").intern();
	/**
	 * Constant for the SenderRef
	 */
	public static final String CEMS_SNRF = new String("cems:SenderRef").intern();

	/**
	 * Constant for the ServiceRef
	 */
	public static final String CEMS_SRVRF = new String("cems:ServiceRef").intern();
	
	/**
	 * If set in the manifest of the document, it specifies the type of document.
	 */
	public static final String CEMS_DETECT_RECORD = new String("cems:RecordType").intern();

	/**
	 * Specifies what the record separator should look like.
	 */
	public static final String SPLIT_RECORD_SEPARATOR = new String("cems:RecordSep").intern();

	/**
	 * Item that determines whether a document has been split from an Envelope.
	 */
	public static final String SPLIT_FROM = new String("proc:SplitFromID").intern();
	
	/**
	 * The key used to group messages into the same group
	 */
		public static final String ORDERING_PRIMARY_KEY = new String("ord:PrimaryKey").intern();
	/**
	 * The variation id used to sort the message within a group of messages.
	 */
	public static final String ORDERING_VARIATION_ID = new String("ord:VariationId").intern();
	/**
	 * The previous variation id used to sort the message within a group of messages.
	 */
	public static final String ORDERING_PREV_VARIATION_ID = new String("ord:PrevVariationId").intern();
	
	public static final String ORDERING_ION_NOUN = new String("ord:IonNoun").intern();
	
	public static final String ORDERING_ION_VERB = new String("ord:IonVerb").intern();
	
	
    /**
     * Creates an instance only for its side effect of filling and publishing ht. Reflective access
     * can throw IllegalAccessException, hence the throws clause.
     */
    private ManifestConstants() throws Exception {
            // Fill a local table first so other threads never see a partly filled one
            Hashtable table = new Hashtable();
            // getFields returns only public fields, static ones included, so the private cat,
            // mutex and ht never reach the table.
            Field[] fields = this.getClass().getFields();
            for(int i=0;i<fields.length;i++) {
            	
            	// Every public field here is static, so the instance argument is ignored and the
            	// class-level value is read.
            	Object value=fields[i].get(this);
            	
            	// Hashtable throws NullPointerException on a null value, so unassigned fields such
            	// as CMN_PARTNER_CUSTOM are left out instead of stopping the build.
            	if(value!=null){
                 table.put(fields[i].getName() , value);
            	}
            }
            // The table is assigned only after it is complete, so threads on the unlocked fast
            // path never see a partly filled map.
            ht = table;
    }
    
    /**
     * Looks a key up by its Java field name, not by its manifest string. For example,
     * getConstant("CMN_TEST") returns "cmn:test", while getConstant("cmn:test") returns null. An
     * unknown name, or the name of a field that was null when the table was built, also returns
     * null.
     */
    public static String getConstant(String constantName) { 
    	
    	
    	// This first check runs without the lock, so calls after initialization skip
    	// synchronization entirely.
    	if(ht==null){
        	synchronized(mutex) {
       		 // A second check under the lock stops a second build when two threads both passed the
       		 // first check while ht was null.
       		 if(ht==null){
		         try {
		        	    	 
		         	// The new instance is discarded; only the constructor's assignment to ht
		         	// matters.
		         	new ManifestConstants();
		         	
		         } catch (Exception e) {
		             // If the build fails, ht stays null, so ht.get on the next line throws
		             // NullPointerException for this caller, and the next call tries the build
		             // again.
		             cat.fatal("Unable to initialize constants!", e);
		         }
       		 }
             
        	}
    	}
    		
    	// The cast cannot fail, because every public field, and so every value in the table, is a
    	// String.
    	return ((String)ht.get(constantName));
    	
    }
}
