/*
 * Command-line OBEX tool that acts either as a client that sends or fetches files or as a server
 * that answers requests. It runs over IrDA by default, or over TCP/IP when an address or port is
 * given. main parses the options into local variables, checks that the chosen command accepts
 * them, then opens a connection through ObexManager. The client path may send SETPATH, then does
 * one PUT or GET per listed file and ends with DISCONNECT; the server path accepts one client and
 * loops over its requests until a DISCONNECT arrives. Any OBEXCommandException ends in the usage
 * text, and the outer finally closes whichever connection is still held.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import personal.sakaki.io.ObexClientConnection;
import personal.sakaki.io.ObexException;
import personal.sakaki.io.ObexManager;
import personal.sakaki.io.ObexServerConnection;

/**
 * OBEX Operation Tool
 *   java obex [command] [option] ...
 */
public class obex{
	/**
	 * Maps an option value to a flag, ignoring case: "enable" gives true, "disable" gives false,
	 * and any other value, such as "on", raises OBEXCommandException naming both the option and
	 * the value.
	 */
	static boolean isEnable(String opt, String value) throws OBEXCommandException{
		value = value.toLowerCase();
		if( value.equals("disable") ){
			return false;
		}
		if( value.equals("enable") ){
			return true;
		}
		throw new OBEXCommandException("オプション“"+opt+"”にて不正なパラメータ“"+value+"”が指定されました。");
	}
	
	/**
	 * Works like isEnable for the server's -name and -setpath values: "accept" gives true,
	 * "not-accept" gives false, and any other value is rejected.
	 */
	static boolean isAccept(String opt, String value) throws OBEXCommandException{
		value = value.toLowerCase();
		if( value.equals("not-accept") ){
			return false;
		}
		if( value.equals("accept") ){
			return true;
		}
		throw new OBEXCommandException("オプション“"+opt+"”にて不正なパラメータ“"+value+"”が指定されました。");
	}
	
  public static void main(String args[]){
  	// コマンド引数解析
  	Vector fileNameList = new Vector();
  	String path = null;		// SETPATHオペレーション時のパス名
  	String name = null;		// 設定するNAMEヘッダ
  	String type = null;		// 設定するTYPEヘッダ
  	boolean isVerbose = false;	// 詳細表示が必要か
  	boolean isGetEnable = true;		// PUTメソッドを許可しているか
  	boolean isPutEnableSetted = false;
  	boolean isPutEnable = true;		// GETメソッドを許可しているか
  	boolean isGetEnableSetted = false;
  	String address = null;	// サーバのアドレス
  	// -1 means no -port was given; the checks below compare against it to choose between TCP/IP
  	// and IrDA.
  	int port = -1;		// ポート
  	boolean isAutoNameOnClient = false; // 自動的にNAMEヘッダを付加するか(client側)
  	String localUserId = null;	// ローカルのユーザID
  	String localPass = null;	// ローカルのパスワード

	  ObexClientConnection client = null;
	  ObexServerConnection server = null;
	  try{
	  	if( args.length < 1 ){
	  		throw new OBEXCommandException("コマンドを指定してください。");
	  	}
	  	// args[0] is the command and is read only after this loop, so options and file names may
	  	// come in any order after it; any token not starting with "-" is collected as a file name.
	  	for( int i = 1 ; i < args.length ; i++ ){
	  		String sws = args[i];
	  		if( sws.startsWith("-") ){
		  		try{
			  		sws = sws.substring(1);
			  		if( sws.equals("setpath") ){
			  			path = args[++i];
			  		}else if( sws.equals("name") ){
			  			name = args[++i];
			  		}else if( sws.equals("type") ){
			  			type = args[++i];
			  		}else if( sws.equals("verbose") ){
			  			isVerbose = true;
			  		}else if( sws.equals("put") ){
			  			// Java evaluates arguments left to right, so args[i] is still the option
			  			// token when passed as opt, and only then does i move to the value; for
			  			// "obex server -put" with nothing after it, the handler reports "-put" as
			  			// lacking a parameter.
			  			isPutEnable = isEnable(args[i],args[++i]);
			  			isPutEnableSetted = true;
			  		}else if( sws.equals("get") ){
			  			isGetEnable = isEnable(args[i],args[++i]);
			  			isGetEnableSetted = true;
			  		}else if( sws.equals("address") ){
			  			address = args[++i];
			  		}else if( sws.equals("port") ){
			  			// A non-numeric value, as in "-port abc", throws NumberFormatException
			  			// after i has moved to "abc", and the handler below turns it into an error
			  			// about "-port".
			  			port = Integer.parseInt( args[++i] );
			  		}else if( sws.equals("autoname") ){
			  			isAutoNameOnClient = true;
			  		}else if( sws.equals("userid") ){
			  			localUserId = args[++i];
			  		}else if( sws.equals("password") ){
			  			localPass = args[++i];
			  		}else{
			  			throw new OBEXCommandException("不明なオプション“"+args[i]+"”が指定されました。");
			  		}
			  	}catch(NumberFormatException e){
			  		// i はパラメータの位置まで進んでいるので、一つ前がオプション
			  		throw new OBEXCommandException("オプション“"+args[i-1]+"”のパラメータが不正です。");
			  	}catch(ArrayIndexOutOfBoundsException e){
			  		// i はパラメータの位置まで進んでいるので、一つ前がオプション
			  		throw new OBEXCommandException("オプション“"+args[i-1]+"”のパラメータが足りません。");
			  	}
	  		}else{
	  			fileNameList.addElement(sws);
	  		}
	  	}
	  	// Which options are valid depends on the command, so each command runs its own checks here
	  	// rather than during parsing.
	  	String cmd = args[0].toLowerCase();
	  	if( cmd.equals("put") ){
	  		if( fileNameList.size() == 0 ){
	  			throw new OBEXCommandException("送信するファイル名を指定してください。");
	  		}
	  		// -put and -get only configure the server, so a client rejects them even though
	  		// parsing accepted them.
	  		if( isPutEnableSetted ){
		  		throw new OBEXCommandException("-putオプションはserverのみで使用できます。");
		  	}
	  		if( isGetEnableSetted ){
		  		throw new OBEXCommandException("-getオプションはserverのみで使用できます。");
		  	}
	  		if( isAutoNameOnClient && name != null ){
	  			throw new OBEXCommandException("-autonameオプションと-nameオプションは排他指定です。");
	  		}
	  		// Address and port must come together: a TCP socket is opened only when both are
	  		// present, otherwise the IrDA client is used.
	  		if( (address==null && port!=-1) || (address!=null && port==-1) ){
	  			throw new OBEXCommandException("-addressオプションと-tcpオプションはペアで使用する必要があります。");
	  		}
	  		Socket socket = null;
	  		if( address != null )
	  			socket = new Socket(address, port);
	  		if( isVerbose )
	  			System.out.println("リソースを確保します。");
	  		if( socket == null )
	  			client = ObexManager.getClient( "IrDA" );
	  		else
		  		client = ObexManager.getClient( "TCP/IP", socket );
	  		if( isVerbose )
	  			System.out.println("確保しました。");
	  		// Credentials are applied only when a password is given; a -userid without -password
	  		// is ignored.
	  		if( localPass != null ){
	  			if( isVerbose )
	  				System.out.println("認証設定を行います。");
	  			client.setPassword( localPass );
	  			if( localUserId != null )
	  				client.setUserId( localUserId );
	  		}
	  		if( isVerbose )
	  			System.out.println("接続処理中です。");
	  		client.connect();
	  		if( isVerbose )
	  			System.out.println("接続しました。");
	  		// SETPATH is sent once, on the same connection and before any transfer, so every file
	  		// below uses that one remote path.
	  		if( path != null ){
	  			client.setOperation( 0x85 );	// SETPATH
	  			client.setName( path );
	  			if( isVerbose )
	  				System.out.println("指定されたPATH“"+path+"”を送信します。");
		  		client.sendRequest();
	  			if( isVerbose )
	  				printStatus(client);
	  		}
	  		// Each file is handled on its own: a missing or unreadable file prints a message and
	  		// the loop moves on to the next one.
	  		int len = fileNameList.size();
	  		FileInputStream input = null;
	  		for( int i=0; i<len; i++ ){
		  		String fileName = (String)fileNameList.elementAt(i);
		  		try{
		  			if( isVerbose )
		  				System.out.println( Integer.toString(len)+" 個中 "+(i+1)+"個目のファイル“"+fileName+"”の転送を開始します。");
		  			input = new FileInputStream( fileName );
		  			// Headers are set again for every file; because -name and -autoname were
		  			// checked to be exclusive, at most one of the two setName calls runs per file,
		  			// and with -name all files share one NAME header.
		  			if( name != null )
							client.setName( name );	// name の設定
						if( type != null )
							client.setType( type );	// type の設定
						if( isAutoNameOnClient )
							client.setName( fileName );	// 自動的にファイル名をセット
		  			client.setOperation( 0x82 );	// PUT
		  			if( isVerbose )
		  				System.out.println("ファイルを送信しています。");
			  		// The opened file is the request body source, with no output stream, since a
			  		// PUT expects no body back.
			  		client.sendRequest( input, null );
		  			if( isVerbose )
		  				printStatus(client);
		  		}catch(FileNotFoundException e){
		  			System.out.println("ファイル“"+fileName+"”は存在しません。");
		  		}catch(IOException e){
		  			System.out.println("ファイル“"+fileName+"”の処理中に障害が発生しました。");
		  		}finally{
		  			if( input != null )
		  				try{ input.close(); }catch(IOException e){}
		  		}
	  		}
	  		if( isVerbose )
	  			System.out.println("全てのファイルの転送を終了しました。");
	  	}else if( cmd.equals("get") ){
	  		if( fileNameList.size() == 0 ){
	  			throw new OBEXCommandException("取得するファイル名を指定してください。");
	  		}
	  		if( isPutEnableSetted ){
		  		throw new OBEXCommandException("-putオプションはserverのみで使用できます。");
		  	}
	  		if( isGetEnableSetted ){
		  		throw new OBEXCommandException("-getオプションはserverのみで使用できます。");
		  	}
	  		if( isAutoNameOnClient && name != null ){
	  			throw new OBEXCommandException("-autonameオプションと-nameオプションは排他指定です。");
	  		}
	  		if( (address==null && port!=-1) || (address!=null && port==-1) ){
	  			throw new OBEXCommandException("-addressオプションと-tcpオプションはペアで使用する必要があります。");
	  		}
	  		Socket socket = null;
	  		if( address != null )
	  			socket = new Socket(address, port);
	  		if( isVerbose )
		  		System.out.println("リソースを確保します。");
	  		if( socket == null )
	  			client = ObexManager.getClient( "IrDA" );
	  		else
		  		client = ObexManager.getClient( "TCP/IP", socket );
	  		if( isVerbose )
		  		System.out.println("確保しました。");
	  		if( localPass != null ){
	  			if( isVerbose )
		  			System.out.println("認証設定を行います。");
	  			client.setPassword( localPass );
	  			if( localUserId != null )
	  				client.setUserId( localUserId );
	  		}
	  		if( isVerbose )
		  		System.out.println("接続処理中です。");
	  		client.connect();
	  		if( isVerbose )
		  		System.out.println("接続しました。");
	  		if( path != null ){
	  			client.setOperation( 0x85 );	// SETPATH
	  			client.setName( path );
	  			if( isVerbose )
		  			System.out.println("指定されたPATH“"+path+"”を送信します。");
		  		client.sendRequest();
	  			if( isVerbose )
		  			printStatus(client);
	  		}
	  		int len = fileNameList.size();
	  		FileOutputStream output = null;
	  		for( int i=0; i<len; i++ ){
		  		String fileName = (String)fileNameList.elementAt(i);
		  		try{
		  			if( isVerbose )
		  				System.out.println( Integer.toString(len)+" 個中 "+(i+1)+"個目のファイル“"+fileName+"”の転送を開始します。");
		  			// The local file is created or truncated before the request is sent, so it
		  			// exists even if the remote GET fails.
		  			output = new FileOutputStream( fileName );
		  			if( name != null )
							client.setName( name );	// name の設定
						if( type != null )
							client.setType( type );	// type の設定
						if( isAutoNameOnClient )
							client.setName( fileName );	// 自動的にファイル名をセット
		  			client.setOperation( 0x83 );	// GET
		  			if( isVerbose )
		  				System.out.println("ファイルを受信しています。");
			  		// No request body is sent; the response body goes into the local file.
			  		client.sendRequest( null, output );
		  			if( isVerbose )
		  				printStatus(client);
		  		}catch(FileNotFoundException e){
		  			System.out.println("ファイル“"+fileName+"”の作成に失敗しました。");
		  			if( isVerbose )
		  				System.out.println("オペレーションを中止します。");
		  			client.setOperation( 0xFF );	// ABORT
			  		client.sendRequest( null, null );
		  			if( isVerbose )
		  				System.out.println("中止しました。");
		  		}catch(IOException e){
		  			System.out.println("ファイル“"+fileName+"”の処理中に障害が発生しました。");
		  			if( isVerbose )
		  				System.out.println("オペレーションを中止します。");
		  			client.setOperation( 0xFF );	// ABORT
			  		client.sendRequest( null, null );
		  			if( isVerbose )
		  				System.out.println("中止しました。");
		  		}finally{
		  			if( output != null )
		  				try{ output.close(); }catch(IOException e){}
		  		}
	  		}
	  		if( isVerbose )
	  			System.out.println("全てのファイルの転送を終了しました。");
	  	}else if( cmd.equals("server") ){
	  		// For the server, -name and -setpath take accept or not-accept rather than a name or
	  		// path; by default NAME headers are allowed and client SETPATH requests are not
	  		// applied.
	  		boolean isAllowNameHeader = true;
	  		boolean isPathCanSetFromClient = false;
	  		if( name != null ){
	  			isAllowNameHeader= isAccept("-name", name);
	  		}
	  		if( path != null ){
	  			isPathCanSetFromClient = isAccept("-setpath", path);
	  		}
	  		if( type != null ){
	  			throw new OBEXCommandException("-typeオプションはserverでは使用できません。");
	  		}
	  		// The server takes no file names, so any non-option token is an error.
	  		if( fileNameList.size() != 0 ){
	  			throw new OBEXCommandException("serverではファイル名の指定は行えません。");
	  		}
	  		if( address != null ){
	  			throw new OBEXCommandException("-addressオプションはserverでは使用できません。");
	  		}
	  		if( isAutoNameOnClient ){
	  			throw new OBEXCommandException("-autonameオプションはserverでは使用できません。");
	  		}
	  		// A -port value selects a TCP/IP listening socket; without one the server listens over
	  		// IrDA.
	  		ServerSocket serverSocket = null;
	  		if( port != -1 )
	  			serverSocket = new ServerSocket(port);
	  		if( isVerbose )
	  			System.out.println("リソースを確保します。");
	  		if( serverSocket == null )
	  			server = ObexManager.getServer( "IrDA" );
	  		else
		  		server = ObexManager.getServer( "TCP/IP", serverSocket );
	  		if( isVerbose )
	  			System.out.println("確保しました。");
	  		if( localPass != null ){
	  			if( isVerbose )
	  				System.out.println("認証設定を行います。");
	  			server.setPassword( localPass );
	  			// On the server, a user ID also turns on setRequestUserId, so the library is asked
	  			// to require it during authentication.
	  			if( localUserId != null ){
	  				if( isVerbose )
	  					System.out.println("ユーザーIDを認証時に求めます。");
	  				server.setUserId( localUserId );
	  				server.setRequestUserId(true);
	  			}
	  		}
	  		if( isVerbose )
	  			System.out.println("serverとして受付を開始します。");
	  		// Blocks until one client connects; only that client is served, and the loop below
	  		// ends when it disconnects.
	  		server.accept();
	  		if( isVerbose )
	  			System.out.println("クライアントと接続しました。");
	  		int cnt = 0;
	  		String currentPath = null;
	  		receiveLoop:
	  		while( true ){
	  			// リクエスト受信し、オペレーションを取得
	  			// さらにメッセージを出力
		  		RequestReceiveOutputStream output = new RequestReceiveOutputStream( "server_"+cnt+".dat", server, isVerbose, isAllowNameHeader, currentPath );
		  		if( isVerbose )
		  			System.out.println("クライアントからのリクエストを待っています。");
		  		server.receiveRequest(output);
		  		if( isVerbose ){
			  		System.out.println("リクエストの受信を完了しました。");
			  		// Integer.toHexString gives lowercase digits without padding, so an ABORT
			  		// shows as "ff".
			  		System.out.println("オペレーションは 0x"+Integer.toHexString(server.getOperation())+" です。");
			  	}
			  	// The stream is closed and the counter advanced before dispatch, so both happen
			  	// even for requests answered with an error code.
			  	output.close();
			  	cnt++;
		  		// The operation switched on is the one from the request just received; every path
		  		// through a case sends exactly one response, and only DISCONNECT leaves the
		  		// labelled loop.
		  		switch( server.getOperation() ){
		  			case 0x81:	// DISCONNECT
		  				if( isVerbose ){
			  				System.out.println("DISCONNECTオペレーションがリクエストされました。");
			  				System.out.println("SUCCESSステータスを送信します。");
			  			}
		  				server.sendResponse( 0x20, null );	// SUCCESS
		  				if( isVerbose )
			  				System.out.println("送信が完了しました。");
		  				break receiveLoop;
		  			// PUT gets no data handling here; this branch only picks the response code
		  			// and, in verbose mode, shows the TYPE header.
		  			case 0x82:	// PUT
		  				if( isVerbose )
			  				System.out.println("PUTオペレーションがリクエストされました。");
		  				if( !isGetEnable ){
		  					if( isVerbose ){
		  						System.out.println("PUTメソッドは許可されていません。");
		  						System.out.println("レスポンスにMETHOD_NOT_ALLOWEDを返します。");
		  					}
		  					server.sendResponse( 0x45, null );	// METHOD_NOT_ALLOWED
		  				}else{
		  					if( isVerbose && server.getType() != null ){
		  						System.out.println( "Typeは"+server.getType()+"が指定されました。" );
		  					}
			  				if( isVerbose )
				  				System.out.println("レスポンスにSUCCESSを返します。");
			  				server.sendResponse( 0x20, null );	// SUCCESS
		  					if( isVerbose )
			  					System.out.println("レスポンスの送信を完了しました。");
		  				}
		  				break;
				  	case 0x83:	// GET
				  		if( isVerbose )
		  					System.out.println("GETオペレーションがリクエストされました。");
		  				if( !isPutEnable ){
		  					if( isVerbose ){
		  						System.out.println("GETメソッドは許可されていません。");
		  						System.out.println("レスポンスにMETHOD_NOT_ALLOWEDを返します。");
		  					}
		  					server.sendResponse( 0x45, null );	// METHOD_NOT_ALLOWED
		  				}else{
		  					FileInputStream metaInput = null;
		  					String fileType;
		  					FileInputStream fileInput = null;
		  					String fileName = server.getName();
		  					if( isVerbose ){
		  						System.out.println("NAMEヘッダにより“"+fileName+"”が指定されました。");
		  					}
		  					// A GET with no NAME header is served from "default.body".
		  					if( fileName == null ){
		  						fileName = "default.body";
		  					}
		  					// The requested name must resolve inside the working directory; "../x"
		  					// or an absolute path elsewhere gets NOT_FOUND before any file is
		  					// opened.
		  					if( !isInsideBaseDirectory(fileName) ){
		  						if( isVerbose ){
		  							System.out.println("送信するファイル“"+fileName+"”が見つかりませんでした。");
		  							System.out.println("NOT_FOUNDステータスを送信します。");
		  						}
		  						server.sendResponse( 0x44, null );	// NOT_FOUND
		  						if( isVerbose )
		  							System.out.println("送信が完了しました。");
		  						break;
		  					}
		  					// An optional companion file named fileName+".type" holds the media
		  					// type; the text from one read of up to 65529 bytes becomes fileType,
		  					// while an empty file, for which read returns -1, or a missing one
		  					// leaves it null.
		  					try {
		  						metaInput = new FileInputStream(fileName+".type");
		  						byte[] tmp = new byte[65529];	// 最大 65529 バイトまで読み込む
		  						int val = metaInput.read(tmp);
		  						if( val != -1 ){
		  							fileType = new String(tmp, 0, val);
		  						}else{
		  							fileType = null;
		  							if( isVerbose )
		  								System.out.println("タイプファイル“"+fileName+".type”の読み出しに失敗しました。");
		  						}
		  					}catch(IOException e){
		  						fileType = null;
		  						if( isVerbose )
			  						System.out.println("タイプファイル“"+fileName+".type”が見つかりませんでした。");
		  					}finally{
		  						try{ if(metaInput!=null) metaInput.close(); }catch(IOException e){}
		  						try{ if(fileInput!=null) fileInput.close(); }catch(IOException e){}
		  					}
		  					// When a type file exists, the client's TYPE header must match its
		  					// text exactly, case included, and a request with no TYPE header also
		  					// fails because equals(null) is false; without a type file, any
		  					// requested type is served.
		  					if( fileType != null && !fileType.equals(server.getType()) ){
		  						server.sendResponse( 0x4F, null );	// UNSUPPORTED_MEDIA_TYPE
		  					}else{
			  					try{
			  						// メッセージボディ付きレスポンスの処理
			  						fileInput = new FileInputStream(fileName);
			  						if( fileName != null ){
						  				server.setName(fileName);	// name の再設定
						  			}
						  			if( fileType != null ){
						  				server.setType(fileType);	// type の設定
						  			}
			  						// The response carries the opened file as its body, with NAME
			  						// and, when a type file supplied one, TYPE already set on the
			  						// server.
			  						server.sendResponse( 0x20, fileInput );	// SUCCESS
			  					}catch(FileNotFoundException e){
			  						if( isVerbose ){
			  							System.out.println("送信するファイル“"+fileName+"”が見つかりませんでした。");
			  							System.out.println("NOT_FOUNDステータスを送信します。");
			  						}
			  						server.sendResponse( 0x44, null );	// NOT_FOUND
				  					if( isVerbose )
				  						System.out.println("送信が完了しました。");
			  					}finally{
				  					try{ if(metaInput!=null) metaInput.close(); }catch(IOException e){}
				  					try{ if(fileInput!=null) fileInput.close(); }catch(IOException e){}
	  		    				}
		  					}
		  				}
		  				break;
		  			// ABORT is acknowledged with SUCCESS, and the loop keeps waiting for the next
		  			// request.
		  			case 0xFF:	// ABORT
		  				if( isVerbose ){
		  					System.out.println("ABORTオペレーションがリクエストされました。");
		  				}
		  				if( isVerbose ){
		  					System.out.println("SUCCESSステータスを返します。");
		  				}
		  				server.sendResponse( 0x20, null );	// SUCCESS
		  				if( isVerbose )
	  						System.out.println("送信が完了しました。");
		  				break;
		  			case 0x85:	// SETPATH
		  				if( isVerbose ){
		  					System.out.println("SETPATHオペレーションがリクエストされました。");
			  			}
		  				// The SETPATH target comes from the NAME header; without one the request
		  				// is refused with BAD_REQUEST.
		  				String pathName = server.getName();
		  				if( isVerbose && pathName != null ){
		  					System.out.println("NAMEヘッダで“"+pathName+"”が通知されました。");
		  				}
		  				if( pathName == null ){	// NAMEヘッダが無い
		  					if( isVerbose ){
		  						System.out.println("NAMEヘッダが存在しませんでした。");
				  				System.out.println("BAD_REQUESTステータスを返します。");
		  					}
			  				server.sendResponse( 0x40, null );	// BAD_REQUEST
		  					if( isVerbose )
		  						System.out.println("送信が完了しました。");
		  				}else{
		  					if( pathName != null ){
		  						// When -setpath did not accept client paths, the client still
		  						// receives SUCCESS but currentPath stays unchanged; an accepted
		  						// path only affects streams built for later requests.
		  						if( isPathCanSetFromClient ){
				  					currentPath = pathName;
				  					if( isVerbose )
				  						System.out.println("PATHを設定しました。");
				  				}else{
				  					if( isVerbose )
				  						System.out.println("PATHを設定しませんでした。");
				  				}
		  					}
			  				if( isVerbose )
			  					System.out.println("SUCCESSステータスを返します。");
			  				server.sendResponse( 0x20, null );	// SUCCESS
			  				if( isVerbose )
		  						System.out.println("送信が完了しました。");
			  			}
		  				break;
		  			// Any operation not listed above gets NOT_IMPLEMENTED, and the loop continues.
		  			default:
		  				// その他のオペレーション
		  				if( isVerbose )
		  					System.out.println("サポートしていないオペレーションです。");
		  				server.sendResponse( 0x51, null );	// NOT_IMPLEMENTED
		  		}
	  		}
	  	}else if( cmd.equals("help") ){
	  		// help reaches the usage text through the same handler as errors, with no specific
	  		// message.
	  		throw new OBEXCommandException();
	  	}else{
	  		throw new OBEXCommandException("不明なコマンド“"+cmd+"”が指定されました。");
	  	}
	  	// 接続の解除
	  	if( client != null ){
	  		// On normal completion a client sends DISCONNECT and closes; setting the reference to
	  		// null afterwards keeps the outer finally from closing it a second time.
	  		client.setOperation( 0x81 );	// DISCONNECT
	  		if( isVerbose )
	  			System.out.println("接続解除を通知しています。");
	  		client.sendRequest();
	  		if( isVerbose ){
	  			printStatus(client);
	  			System.out.println("接続を解除します。");
	  		}
	  		client.close();
	  		if( isVerbose )
	  			System.out.println("解除しました。");
	  		client = null;
	  	}else if( server != null ){
	  		// The server reaches this point only after answering DISCONNECT, so it just closes.
	  		if( isVerbose )
	  			System.out.println("接続を解除します。");
	  		server.close();
	  		if( isVerbose )
	  			System.out.println("解除しました。");
	  		server = null;
	  	}
	  }catch(ConnectException e){
	  	System.out.println("指定されたホスト“"+address+"”のポート“"+port+"”に接続することができませんでした。");
	  }catch(UnknownHostException e){
	  	System.out.println("指定されたホスト“"+address+"”を見つけることができませんでした。");
	  }catch(ObexException e){
  		System.out.println("処理がコード "+e.getStatus()+" で失敗しました。");
  		System.out.println(e.getMessage());
	  }catch(IOException e){
	  	System.out.println("入出力処理に失敗しました。");
	  }catch(OBEXCommandException e){
	  	// Parse and validation errors, and help, end here: the exception's message is printed only
	  	// when it is non-null and non-empty, followed by the usage for every command.
	  	System.out.println("OBEX operation tool for OBEX Library\nCopyright(C) 2002,2003 by Taro Example.\n");
	  	// エラーメッセージをコンソールに出力
	  	String mes = e.getMessage();
	  	if( mes != null && !mes.equals("") ){
	  		System.out.println(mes+"\n");
	  	}
	  	// 使用法をコンソールに出力
	  	System.out.println("ファイルを送信（クライアント）"+
				"\n    java obex put [option] [filename]"+
				"\n        -setpath [path]"+
				"\n        -name [name]"+
				"\n        -type [type]"+
				"\n        -verbose"+
				"\n        -address [address]"+
				"\n        -port [port]"+
				"\n        -autoname"+
				"\n        -userid [userid]"+
				"\n        -password [password]"+
				"\n    "+
				"\nファイルを取得（クライアント）"+
				"\n    java obex get [option] [filename]"+
				"\n        -setpath [path]"+
				"\n        -name [name]"+
				"\n        -type [type]"+
				"\n        -verbose"+
				"\n        -address [address]"+
				"\n        -port [port]"+
				"\n        -autoname"+
				"\n        -userid [userid]"+
				"\n        -password [password]"+
				"\n    "+
				"\nファイルの送受信（サーバー）"+
				"\n    java obex server [option]"+
				"\n        -put [enable/disable]"+
				"\n        -get [enable/disable]"+
				"\n        -name [accept/not-accept]"+
				"\n        -setpath [accept/not-accept]"+
				"\n        -verbose"+
				"\n        -port [port]"+
				"\n        -userid [userid]"+
				"\n        -password [password]"+
				"\n    "+
				"\nヘルプ（このメッセージ）の表示"+
				"\n    java obex help"
		);
	}finally{
		// リソースの開放
	  	try{ if(server!=null) server.close(); }catch(ObexException e){}
	  	// Runs after any exception to close whichever connection was opened but not yet closed
	  	// above; close failures are ignored.
	  	try{ if(client!=null) client.close(); }catch(ObexException e){}
	  }
  }

	/**
	 * Resolves fileName against the canonical working directory and walks up from the target's
	 * canonical parent, returning true only if some ancestor equals that base. Canonical paths
	 * resolve "..", so "a.txt" and "sub/a.txt" pass, while "../a.txt" fails because walking up
	 * from the base's parent never meets the base. A resolution error also returns false.
	 */
	private static boolean isInsideBaseDirectory(String fileName){
		try{
			File base = new File(".").getCanonicalFile();
			File target = new File(fileName);
			if( !target.isAbsolute() )
				target = new File(base, fileName);
			File dir = target.getCanonicalFile().getParentFile();
			while( dir != null ){
				if( dir.equals(base) )
					return true;
				dir = dir.getParentFile();
			}
			return false;
		}catch(IOException e){
			return false;
		}
	}

	/**
	 * Reports the response code of the client's last request: 0x20 prints success, and anything
	 * else prints the code in hex, so 0x44 shows as 44.
	 */
	static void printStatus(ObexClientConnection client){
		int stat = client.getResponseCode();
		if( stat == 0x20 ){	// SUCCESS
			System.out.println("成功しました。");
		}else{
			System.out.println("失敗しました。ステータスは 0x"+Integer.toHexString(stat)+" でした。");
		}
	}
}
