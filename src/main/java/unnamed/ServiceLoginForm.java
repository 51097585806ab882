/*
 * Runs one screen of a service-account flow whose int state picks what it shows: a credential form
 * for adding a service (9), a nickname form (21) or a list of services (19), with 16 getting only
 * Yes/No commands. The constructor folds the wizard codes 10, 12, 17 and 20 into their plain codes
 * and sets fromWizard, which later picks other targets and labels. buildUi creates the items and
 * soft-key labels for the current state, and the key handlers either leave the screen or set state
 * to 19 and call rebuildForm to turn the form into the list. Requests go out through
 * controller.getConnection() after this form registers as listener, and onCallback reads each
 * reply according to the state at that moment. The static accountId and accountLabel carry the
 * chosen service between the request and the dialogs of its reply.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class ServiceLoginForm extends BaseCanvas implements SoftKeyHandler, ConnectionListener {

	/**
	 * Nickname text read in submitForm; a null text becomes "" and it is sent untrimmed, though it
	 * is compared trimmed.
	 */
	private static String pendingNickname;
	/**
	 * After construction this holds a plain code; handlers later move it to 19, 11 or 12, and
	 * buildUi and onCallback branch on it.
	 */
	private int state;
	/**
	 * Service keys in the order their items were added in state 19, so an index into it matches
	 * super.selectedIndex in onOpen.
	 */
	private Vector serviceNames;
	private String selectedService;
	/**
	 * Set only by a successful add reply; in state 9, onKeyPressed rebuilds as the list only when
	 * this or accountRemoved is true.
	 */
	private boolean serviceAdded = false;
	private boolean accountRemoved = false;
    /**
     * Service key sent, with '.' and the service domain appended, in the add and remove requests;
     * static, so it is shared by every instance.
     */
    private static String accountId;
    /**
     * Display name of the service, used in titles and dialog texts; set in buildUi, onOpen and the
     * state 19 reply.
     */
    private static String accountLabel;
	private Object initialData;
	/**
	 * Created only in buildUi state 21, so submitForm in that state needs buildUi to have run.
	 */
	private TextInputItem nicknameField;
	private TextInputItem usernameField;
	private TextInputItem passwordField;
	/**
	 * True when the form was made with a wizard code; state 19 then shows Next instead of Done,
	 * and opens screen 10 instead of 9.
	 */
	private boolean fromWizard = false;

	public boolean isCommandEnabled(int i, int j)
	{
		// Reports every command as disabled, whatever the two ids.
		return false;
	}

	public int getWidth() {
		return super.getWidth();
	}

	public int getHeight() {
		return super.getHeight();
	}
	
	public void paintContent(Graphics g) {
	}

	public void onCommand(Settings settings) {
	}

	/**
	 * In states 9 and 10 data must be the service id String (cast in buildUi); in state 21 it
	 * is the current nickname.
	 */
	public ServiceLoginForm(int state, Object data) 
    {
        // The one-argument constructor runs first, so data is stored under the already folded
        // state.
        this(state);
        this.initialData = data;
    }

	// Wizard variants of a screen are shown as the plain screen with fromWizard set
	public ServiceLoginForm(int state)
	{
		// Example: 10 becomes 9 with fromWizard true; 21 and any code not listed are kept as given
		// with fromWizard false.
		this.state = state;
		if(state == 10)
		{
			this.state = 9;
			fromWizard = true;
		}
		else if(state == 12)
		{
			this.state = 11;
			fromWizard = true;
		}
		else if(state == 17)
		{
			this.state = 16;
			fromWizard = true;
		}
		else if(state == 20)
		{
			this.state = 19;
			fromWizard = true;
		}
	}

    /**
     * Appends name to imServices when the controller reports the service as supported, else to
     * otherServices, so each key lands in exactly one list.
     */
    private void classifyService(String name, Vector imServices, Vector otherServices)
    {
        if(controller.isServiceSupported(name))
        {
            imServices.addElement(name);
        }
        else
        {
            otherServices.addElement(name);
        }
    }

    /**
     * Maps a service key to the name of its online image in the controller's image store; two keys
     * share one image and an unknown key gives null. service must not be null, as equals is called
     * on it.
     */
    public Image getServiceIcon(String service, Vector activeServices)
    {
        if(service.equals("aim"))
        {
            return controller.getImageStore().getImage("aimonline");
        }
        if(service.equals("icq"))
        {
            return controller.getImageStore().getImage("icqonline");
        }
        if(service.equals("msn") || service.equals("live"))
        {
        	return controller.getImageStore().getImage("msnonline");
        }
        if(service.equals("gtalk"))
        {
            return controller.getImageStore().getImage("gtalkonline");
        }
        if(service.equals("yahoo"))
        {
            return controller.getImageStore().getImage("yahooonline");
        }
        if(service.equals("skype"))
        {
            return controller.getImageStore().getImage("skypeonline");
        }
        if(service.equals("hyves"))
        {
            return controller.getImageStore().getImage("hyvesonline");
        }
        if(service.equals("xmpp"))
        {
            return controller.getImageStore().getImage("xmpponline");
        }
        if(service.equals("studivz"))
        {
            return controller.getImageStore().getImage("studivzonline");
        }
        else
        {
            return null;
        }
    }

    /**
     * Insertion sort by display name from Contact.getServiceName, into a new Vector; elements that
     * are not Strings are dropped. An empty input is returned as the same object.
     */
    public static Vector sortByName(Vector v)
    {
        int count = v.size();
        if(count > 0)
        {
            Vector result = new Vector(count);
            for(int i = 0; i < count; ++i)
            {
            	Object element = v.elementAt(i);
            	if(!(element instanceof String)){
            		continue;
            	}
            	String current = (String)element;
                String cname = Contact.getServiceName(current);
                if(result.size() == 0)
                {
                    result.addElement(current);
                }
                else
                {
                    boolean inserted = false;
                    int rsize = result.size();
                    int j = 0;
                    // Scans result from the start and inserts current before the first entry whose
                    // display name is greater; equal names never satisfy compareTo < 0, so ties
                    // keep input order. Example: names B, A, C give A inserted at 0, then C
                    // reaching the last index and being appended.
                    do
                    {
                        if(j >= rsize)
                        {
                            break;
                        }
                        String previous = (String)result.elementAt(j);
                        String pname = Contact.getServiceName(previous);
                        if(cname.compareTo(pname) < 0)
                        {
                            inserted = true;
                            result.insertElementAt(current, j);
                            break;
                        }
                        if(j == rsize - 1)
                        {
                            break;
                        }
                        j++;
                    } while(true);
                    // No entry had a greater name, so current goes to the end.
                    if(!inserted)
                    {
                        result.addElement(current);
                    }
                }
            }

            return result;
        }
        else
        {
            return v;
        }
    }

    /**
     * States 9 and 16 turn this form into the list and rebuild it; 19 and 21 go back; other states
     * from 9 upward do nothing. Below 9 the form goes back, or in a wizard opens screen 32 with
     * this form passed along.
     */
    public void onOk() 
	{
		if(state >= 9){
			if(state == 9 || state == 16) {
				if(!fromWizard) {
					state = 19;
				} else {
					state = 19;
				}
				rebuildForm();
			} 
			else if(state == 19) 
            {
				controller.goBack();
			} 
			else if(state == 21) 
            {
				controller.goBack();
			}
		} else {
			if(!fromWizard) {
				controller.goBack();
			}
			else
				controller.openScreen(32, this);
		}
	}

	public void onSoftKeyLeft(int id) {
		// The tests run in order, so dialog 47 or state 11 wins before dialog 48 or state 12 is
		// checked; anything else only closes the dialog.
		if(id == 47 || state == 11) {
			controller.returnToScreen(19);
		} else if (id == 48 || state == 12) {
			controller.returnToScreen(20);
		} else {
			controller.closeDialog();
		}
	}

	/**
	 * State 9 and dialog 47 (or state 12) rebuild as the list; dialog 48 does so with fromWizard
	 * set.
	 */
	public void onSoftKeyRight(int id) {
		if ( state == 9 ) {
			if(fromWizard) {
				state = 19;
			} else {
				state = 19;
			}
			rebuildForm();
		} else if (id == 47 || state == 12) {
			state = 19;
			rebuildForm();
		} else if (id == 48 || state == 12) {
			state = 19;
			fromWizard = true;
			rebuildForm();
		} else if (state == 21 && id == 0) {
			// the form's own Back; the Cancel of its dialog (1) closes only the dialog
			controller.goBack();
		} else {
			controller.closeDialog();
		}
	}
	
	/**
	 * id is the command of the dialog this form opened; the first matching branch wins, so in
	 * states 9, 11, 12 and 16 the id tests further down are never reached.
	 */
	public void onKeyPressed(int id) {
		if ( state == 9 ) {
			controller.closeDialog();
			
			// Only after a successful add or removal does the form become the list; outside a
			// wizard the controller refreshes its services first.
			if (serviceAdded || accountRemoved) {
				
				if(!fromWizard) {
					controller.refreshServices();
					state = 19;
				} else {
					state = 19;
				}
				rebuildForm();
			}
			else
				controller.closeDialog();
		}
		else if( state == 11 ) {
			controller.closeDialog();

			// Id 3 turns the form into the list after a removal reply; other ids only close the
			// dialog.
			if(id == 3) {
				state = 19;
				rebuildForm();
			}
		}
		else if( state == 12 ) {
			controller.closeDialog();

			if(id == 3) {
				state = 19;
				fromWizard = true;
				rebuildForm();
			}
		}
		else if (state == 16) {
			state = 19;
			rebuildForm();
		}
		else if ( id == 3 ) {
			// In the nickname form id 3 only closes the dialog and keeps the form open.
			if ( state != 21 )
				controller.goBack();
			else
				controller.closeDialog();
		}
		else if ( id == 2 ) {
			controller.closeDialog();
		}
		else if ( id == 47 || id == 48 )
		{
			// Dialog 47 or 48 asks to remove the account shown; state 11 or 12 makes onCallback
			// read the reply as a removal, and 12 keeps the wizard variant.
			if ( id == 47 )
				state = 11;
			else
				state = 12;
			
        	// Cleared so that only the reply to this request can set it again.
        	accountRemoved = false;    	
			
			controller.showDialog(1, null, AppController.format(
					TextIds.REMOVING_SERVICE, accountLabel), this);
			// The listener must be set before the request so the reply reaches onCallback here.
			controller.getConnection().setListener(this);
			controller.getConnection().removeService(accountId+'.'+AppController.getServiceDomain());						
		}
		else
		{
			controller.goBack();
		}
	}

	/**
	 * Only Message events are handled; kind 4 is an error reply, and other results are dispatched
	 * on the current state.
	 */
	public void onCallback(Event result, int kind) {
		if (result instanceof Message) 
		{
			Message iqm = (Message) result;
			// Kind 4 is handled as an error reply: 406 gets its own text, otherwise the
			// server's error text, otherwise a generic message.
			if (kind == 4) 
			{
				String message = null;
				switch(AppController.getErrorCode( iqm ) )
				{
                case 406:
                    message = AppController.getText( TextIds.ERROR_NOT_ACCEPTABLE );
                    break;
                
                default:
                	break;
				}
				
				// Codes other than 406 fall through to the server's error text; when that is null
				// too, the generic text is shown.
				if ( message == null )
				{
					message = AppController.getErrorText( iqm );
				}
				
				if ( message != null )
				{
					controller.showDialog( 3, null, message, this );
				}
				else 
				{
					controller.showDialog( 3, null, AppController.getText( TextIds.ERROR_GENERIC ), this );
				}
			} 
			else if (AppController.isResult(iqm)) 
			{
                if ((state == 9)
						|| (state == 10))
                {
                    // A status of 3 counts as success; any other status shows the failure text.
                    if(iqm.getStatus() == 3)
                    {
    					serviceAdded = true;
    					// The display name fills both placeholders of the added text.
    					String msg = AppController.format(TextIds.SERVICE_ADDED, new String[] {accountLabel, accountLabel} );
			            controller.showDialog( 3, null, msg, this );                            
                    }
                    else
                    {
        				controller.showDialog( 3, null, AppController.getText( TextIds.SERVICE_ADD_FAILED), this );
                    }
                }
                else if( (state == 11) || (state == 12) )
                {
                	if(iqm.getStatus() == 3)
                	{
                		accountRemoved = true;

	                    // Removes the key from the controller's active list, so a rebuilt list no
	                    // longer marks it active.
	                    controller.getActiveServices().removeElement(
	        					accountId);                		
	            		
	                    String msg = AppController.format(TextIds.SERVICE_REMOVED, accountLabel );
	                    controller.showDialog( 3, null, msg, this );	            		
                	}
                	else
                	{
                		controller.showDialog( 3, null, AppController.getText( TextIds.SERVICE_REMOVE_FAILED ), this );	                	
                	}
                }
                else if( state == 19 )
				{                	
                    // No account is registered for the service: the progress dialog closes and the
                    // add form opens with the key as its data, screen 10 in a wizard and 9
                    // otherwise.
                    if (!AppController.isRegistered( iqm ) )
                    {
                    	controller.closeDialog();
                    	
		            	if(fromWizard) {
		            		controller.openScreen(10, selectedService);
		            	} 
		            	else
		            		controller.openScreen( 9, selectedService );
		            	
	                	return;
                    }
        			
                    // Show the user name of the account already set up for the service
                    accountLabel = Contact.getServiceName( selectedService );
                    
                    String key;
                    
                    // The user name is read from field "user" for one key and from "username" for
                    // all others.
                    if ( !selectedService.equals( "msn" ) )
                    	key  = "username";					
                    else
                    	key  = "user";
	
                    final String accountUserName = AppController.getField(iqm, key);
                    // When the reply carries no user name, no dialog is opened here.
                    if( accountUserName != null )
                    {
    	            	StringBuffer sb = new StringBuffer();
    	            	sb.append(AppController.format(TextIds.ACCOUNT_IN_USE, accountLabel ) + "\n\n" );
    	            	sb.append(accountUserName+ "\n\n"  );
    	            	sb.append(AppController.getText(TextIds.ACCOUNT_IN_USE_HINT));
    	            	
    	            	if(fromWizard) {
    	            		// Dialog ids 48 and 47 come back through onSoftKeyLeft, onSoftKeyRight
    	            		// and onKeyPressed, where the 47/48 branch starts the removal.
    	            		controller.showDialog(48, null,null,sb.toString(), this);
    	            	} else
    	            		controller.showDialog( 47, null,null,sb.toString(), this);
                    }
                }
                else if( state == 21 )
                {
                    // the nickname is saved: its progress dialog closes
                    controller.closeDialog();
                }
			}
			else if ( AppController.isServerError( iqm ) )
			{
				// server side error
				controller.showAlert( AppController.getText( TextIds.SERVER_ERROR ), false, false );
			}
		}
	}
	
	/**
	 * Adds the items for the current state, then sets the soft-key labels in a second switch;
	 * state 16 gets labels but no items.
	 */
	public void buildUi() {
		
		switch ( state )
		{
		case 9:
		case 10:
			// initialData must be a String here, or the cast throws ClassCastException.
			accountId = (String) initialData;
			// the list this form turns into on Cancel takes a late reply for this service
			selectedService = accountId;
			accountLabel = Contact.getServiceName( accountId );
			// Title
			setHeader( AppController.createHeader( screenWidth, screenHeight, AppController.format( TextIds.ADD_SERVICE_TITLE, accountLabel ) ) );			
            {
                String credentialsInfo = AppController.format(TextIds.ENTER_CREDENTIALS, accountLabel);
                addItem( new TextItem( 0, 20, 4, 0, 2, 2, this, credentialsInfo, font ));
            }
			
			// User name takes any text up to 100 characters; the password field masks input and
			// allows 50.
			usernameField = new TextInputItem( 0, 20, 4, 0, 2, 2, this, font, TextField.ANY,100, AppController.getText( TextIds.USERNAME ), screenWidth );
			addItem( usernameField );
			
			passwordField = new TextInputItem( 0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD,50, AppController.getText( TextIds.PASSWORD ), screenWidth );
			addItem( passwordField );
			break;
		
		case 21:
		{
            String nicknameValue = "";
			setHeader( AppController.createHeader( screenWidth, screenHeight, AppController.getText( TextIds.NICKNAME_TITLE ) ) );			
			addItem( new TextItem( 0, 20, 4, 0, 2, 2, this, AppController.getText( TextIds.NICKNAME_INFO ), font ));
		
            // The field is prefilled only when initialData is a String; otherwise it starts empty.
            if(initialData != null && initialData instanceof String)
            {
                nicknameValue = (String)initialData;
            }
			// The nickname may be up to 60 characters.
			nicknameField = new TextInputItem( 0, 20, 4, 0, 2, 2, this, font, TextField.ANY, 60, AppController.getText( TextIds.NICKNAME ), screenWidth);
            nicknameField.setText(nicknameValue);
			addItem( nicknameField );
			break;
		}
		
		case 19:
		{
			setHeader( AppController.createHeader( screenWidth, screenHeight, AppController.getText( TextIds.SERVICES_TITLE ) ) );

			Vector supportedServices = new Vector();
            Vector unsupportedServices = new Vector();

            // Cleared and refilled in item order, because onOpen indexes it by the
            // selected item; supported services come first, then the rest.
            if (serviceNames == null)
                 serviceNames = new Vector();
            else
                 serviceNames.removeAllElements();

            // The nine keys are classified in a fixed order, then sortByName reorders each list by
            // display name.
            classifyService("aim", supportedServices, unsupportedServices);
            classifyService("gtalk", supportedServices, unsupportedServices);
            classifyService("hyves", supportedServices, unsupportedServices);
            classifyService("icq", supportedServices, unsupportedServices);
            classifyService("xmpp", supportedServices, unsupportedServices);
            classifyService("live", supportedServices, unsupportedServices);
            classifyService("skype", supportedServices, unsupportedServices);
            classifyService("yahoo", supportedServices, unsupportedServices);
            classifyService("studivz", supportedServices, unsupportedServices);

            Vector sortedSupported = sortByName(supportedServices);
            Vector sortedUnsupported = sortByName(unsupportedServices);            

            // The controller's active list may be null; the null check below then skips the active
            // mark.
            Vector activeServices = controller.getActiveServices();

            // Only the first item should get 1 as the third argument. The flag is shared by both
            // loops and cleared at the first item that follows another.
            boolean top = true;
            // Holds a leading space and the not-supported text in parentheses; with the extra
            // space added below, two spaces precede it.
            final String notSupportedLabel = " (" + AppController.getText(TextIds.NOT_SUPPORTED) + ")";

            for (int i = 0, len = sortedSupported.size(); i < len; i++)
            {
            	if ((i != 0) && top)
            	{
            		top = false;
          		}
               String serviceName = (String) sortedSupported.elementAt(i);
               // The nine keys are distinct, so each is added once and an index in serviceNames
               // matches the index of its item.
               if (!serviceNames.contains(serviceName))
                   serviceNames.addElement(serviceName);

               String label = Contact.getServiceName(serviceName);

               if ((activeServices != null) && (activeServices.indexOf(serviceName) != -1))
               {
                  label += " (" + AppController.getText(TextIds.ACTIVE) + ")";
               }

               final CheckBoxItem checkBoxItem = new CheckBoxItem(0, 20,
                     top ? 1 : 0, 0,
                     2, 2, this, font,
                     getServiceIcon(serviceName, activeServices), null, null, label);

               addItem(checkBoxItem);
            }

            for (int i = 0; i < sortedUnsupported.size(); i++) {

            	// Example: with no supported services, the first unsupported item has i + 0 == 0,
            	// keeps top and gets 1; with any supported item, top was cleared before this loop
            	// or is cleared here.
            	if ((i + sortedSupported.size() != 0) && top)
            		top = false;
            	
                String serviceName = (String) sortedUnsupported.elementAt(i);

                if (!serviceNames.contains(serviceName))
                    serviceNames.addElement(serviceName);

                final CheckBoxItem checkBoxItem = new CheckBoxItem(0, 20,
                      top ? 1 : 0, 0, 2,
                      2, this, font, getServiceIcon(
                            serviceName, activeServices), null, null,
                      Contact.getServiceName(serviceName)+" "+notSupportedLabel);

                addItem(checkBoxItem);

            }
            break;
		}
		}
		
		// In state 19 only the left command is set, with Done or Next depending on fromWizard.
		switch ( state )
		{
		case 9:
		case 10:
            setLeftCommand( AppController.getText( TextIds.CMD_OK ) );
            setRightCommand( AppController.getText( TextIds.CMD_BACK ) );
            break;
            
		case 16:
			setLeftCommand( AppController.getText( TextIds.CMD_YES ) );
			setRightCommand( AppController.getText( TextIds.CMD_NO ) );
			break;
		
		case 19:
			if(!fromWizard)
            {
			    setLeftCommand( AppController.getText( TextIds.CMD_DONE ) );
            }
			else
            {
			    setLeftCommand( AppController.getText( TextIds.CMD_NEXT ) );
            }
			break;

		case 21:
			setLeftCommand( AppController.getText( TextIds.CMD_OK ) );
			setRightCommand( AppController.getText( TextIds.CMD_BACK ) );
			break;
		}
	}	
	
	/** Left soft key: the add and nickname forms submit, the other states move on. */
	public void onConfirm() {
		// States 9 and 21 submit their fields; every other state goes through onOk.
		if (state == 9 || state == 21) {
			submitForm();
		} else {
			onOk();
		}
	}

	/**
	 * Reads the fields built by buildUi for the current state and sends the matching request, or
	 * shows a dialog when input is rejected.
	 */
	public void submitForm() {		
		switch ( state )
		{
		case 9:
		case 10:
			// Cleared so that only the reply to this request can set it.
			serviceAdded = false;
			
			try {
				// An empty field is focused and an Exception carrying the field's label is thrown,
				// caught just below to show the required-field dialog and stop before any request.
				if ( usernameField.getText().length() == 0 ) {
					focusItem( usernameField );
					throw new Exception( AppController.getText( TextIds.USERNAME ) );
				}
				
				if ( passwordField.getText().length() == 0) {
					focusItem( passwordField);
					throw new Exception( AppController.getText( TextIds.PASSWORD ) );
				}
			} catch ( Exception ex ) {
				final String errorMessage = ex.getMessage();
	            controller.showDialog( 3, null, AppController.format( TextIds.FIELD_REQUIRED, errorMessage ), this );
				return;
			}
			
			// The listener must be set before addService so the reply reaches onCallback.
			controller.showDialog( 1, null, null, AppController.format( TextIds.ADDING_SERVICE, accountLabel ), this );
			controller.getConnection().setListener( this );
			// Sends the key with '.' and the service domain appended, plus the user name and
			// password as typed.
			controller.getConnection().addService( accountId+'.'+AppController.getServiceDomain(), usernameField.getText(), passwordField.getText());
			break;

		case 21:
			pendingNickname = nicknameField.getText();
			
			if ( pendingNickname == null ) {
				pendingNickname = "";
			}
			
			// A trimmed text equal to initialData means no change, so the form only goes back; a
			// null initialData never matches.
			if ( pendingNickname.trim().equals( initialData ) ) {
				controller.goBack();
			} else if ( pendingNickname.trim().equals( "" ) || AppController.isValidNickname( pendingNickname ) ) {
                controller.goBack();
				controller.showDialog( 1, null, null, AppController.getText( TextIds.SAVING_NICKNAME ), this );
				controller.getConnection().setListener( this );				
				controller.getConnection().setNickname(pendingNickname );
			} else {
				// Any other text keeps the form open with the nickname field focused.
				focusItem( nicknameField );
				controller.showDialog( 3, null, AppController.getText( TextIds.INVALID_NICKNAME ), this );
			}
			break;
						
		}
	}
    // Opens the info screen of an unsupported service, or checks the account of a supported one
    public void onOpen()
    {				
		switch ( state )
		{
			
		case 19:
            // Valid only while serviceNames matches the order in which items were added in
            // buildUi.
            String name = (String)serviceNames.elementAt(super.selectedIndex);
            // Services that are not supported open their own info screen with this form passed
            // along, and no request is sent.
            if (!controller.isServiceSupported(name))
            {
            	if ( name.equals( "gtalk" ) ) 
            	{
            		controller.openScreen( 24, this );
            	}
            	else if( name.equals( "live" ) ) 
            	{
            		controller.openScreen( 34, this );
            	}
            	else if( name.equals( "aim" ) ) 
            	{
            		controller.openScreen( 20, this );
            	}
            	else if( name.equals( "icq" ) ) 
            	{
            		controller.openScreen( 21, this );
            	}
            	else if( name.equals( "skype" ) ) 
            	{
            		controller.openScreen( 23, this );
            	}
            	else if( name.equals( "yahoo" ) ) 
            	{
            		controller.openScreen( 22, this );            		
            	}
            	else if( name.equals( "hyves" ) ) 
            	{
            		controller.openScreen( 25, this );            		
            	}
            	else if( name.equals( "xmpp" ) ) 
            	{
            		controller.openScreen( 26, this );            		            		
            	}       
            	else if( name.equals( "studivz" ) )
            	{
            		controller.openScreen( 27, this );            		            		            		
            	}
            	return;
            }
			// A supported service is remembered and queried; the reply arrives in the state 19
			// branch of onCallback.
			selectedService = name;
			
			if (selectedService != null)
			{
				accountId     = selectedService;
				accountLabel = Contact.getServiceName( selectedService );

				controller.showDialog( 1, null, null,
						AppController.format(TextIds.CHECKING_SERVICE, accountLabel), this);
				controller.getConnection().setListener(this);
				controller.getConnection().queryService(selectedService + '.' + AppController.getServiceDomain());
			}
			break;
		} 
	}	
}
