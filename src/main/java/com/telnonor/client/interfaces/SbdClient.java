/*
 * Wraps the service's HTTP endpoints in static methods: account sign-up and login, user profile
 * and push terminals, secrets, messages, sharing, version checks, feedback, revelation circles,
 * single explosions and file upload. Each method joins a path, and often a query string, to the
 * configured base. It serialises any body with JSONHelper or JSONObject, picks one of two header
 * sets and passes the request to a new HttpBaseClient, with an ObjectHttpResponseHandler that
 * feeds the given HttpResponseHandler. getHeaders adds identity, device and signing headers, while
 * getRequestHeaders sends only content headers. The class keeps no mutable fields, so calls may
 * run in any order.
 */
package com.telnonor.client.interfaces;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.AddFeedbackDto;
import com.telnonor.client.interfaces.dtos.AddJigsawSecretDto;
import com.telnonor.client.interfaces.dtos.AddMessageDto;
import com.telnonor.client.interfaces.dtos.AddMessageResultDto;
import com.telnonor.client.interfaces.dtos.AddPushTerminalDto;
import com.telnonor.client.interfaces.dtos.AddSecretDto;
import com.telnonor.client.interfaces.dtos.AddSecretResultDto;
import com.telnonor.client.interfaces.dtos.AddShareDto;
import com.telnonor.client.interfaces.dtos.DecryptSecretResultDto;
import com.telnonor.client.interfaces.dtos.DeletePushTerminalDto;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.ExplosionReplyDto;
import com.telnonor.client.interfaces.dtos.IncrementalMessageDto;
import com.telnonor.client.interfaces.dtos.NewVersionDto;
import com.telnonor.client.interfaces.dtos.OpenPlatformDto;
import com.telnonor.client.interfaces.dtos.OtherUserDto;
import com.telnonor.client.interfaces.dtos.PageExplosionDto;
import com.telnonor.client.interfaces.dtos.PageExplosionReplyDto;
import com.telnonor.client.interfaces.dtos.PageRevelationCircleDto;
import com.telnonor.client.interfaces.dtos.PageRevelationDto;
import com.telnonor.client.interfaces.dtos.PageRevelationReplyDto;
import com.telnonor.client.interfaces.dtos.PushTerminalDto;
import com.telnonor.client.interfaces.dtos.RealSecretDto;
import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserDto;
import com.telnonor.client.interfaces.dtos.RegisterOrBindOpenUserResultDto;
import com.telnonor.client.interfaces.dtos.RegisterUserDto;
import com.telnonor.client.interfaces.dtos.RegisterUserResultDto;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.RevelationReplyDto;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.interfaces.dtos.SecretDtoV2;
import com.telnonor.client.interfaces.dtos.UpdateUserDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.log.L;
import com.telnonor.client.network.NetworkStateManager;
import com.telnonor.client.tools.BusinessUtil;
import com.telnonor.client.tools.JSONHelper;
import com.telnonor.client.tools.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.json.JSONObject;

/**
 * Static-only client for the service. Every call builds its URL from baseUrl, sends through a
 * fresh HttpBaseClient, and has ObjectHttpResponseHandler map the reply onto the given DTO class.
 * An exception thrown before the request is handed off reaches the handler as onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR,
 * message).
 */
public class SbdClient {
	/**
	 * TAG is joined straight onto log text with no separator, so a message "timeout" is logged as
	 * "SbdClienttimeout". Only the URL log in the stream upload passes TAG as a separate argument.
	 */
	private static final String TAG = "SbdClient";

	/**
	 * Read once, when the class is initialised, from the system property sbd.baseUrl, falling back
	 * to the built-in default, so setting the property later has no effect. Paths are appended
	 * with no separator, so the value must end in "/": getUrl("user.svc/current") gives the base
	 * followed directly by "user.svc/current".
	 */
	private static final String baseUrl = System.getProperty("sbd.baseUrl", "https://service.app.example/");
	
	/**
	 * clientId is sent in the clientid header and in the body of the authorize calls, and it is
	 * part of the signature input. clientSecret is used only inside sign, so it is hashed but no
	 * method here sends it as a value.
	 */
	private static final String clientId = "YOUR_CLIENT_ID";
	private static final String clientSecret = "YOUR_CLIENT_SECRET";
	
	/**
	 * Labels every JSON body handed to post and is also sent as a header. The two upload methods
	 * declare a parameter with the same name, which hides this field inside them.
	 */
	private static final String contentType = "application/json; charset=UTF-8";
	private static final String accept = "application/json; charset=UTF-8";
	
	/**
	 * Minimal headers for calls that carry no user identity: the version check, feedback, and
	 * every revelation and explosion read. A new map is built on each call, so a caller that
	 * changes it affects only its own request.
	 */
	private static Map<String, String> getRequestHeaders() {
		Map<String, String> header = new HashMap<String, String>();
		
		header.put("ContentType", contentType);
		header.put("Accept", accept);
		
		return header;
	}
	
	/**
	 * Full header set for identified calls; the authorize calls pass an empty uid because no user
	 * exists yet. Every call builds a new map with a fresh timestamp and signature and its own
	 * random transid. The device, screen, channel and version values are read through the
	 * SBDApplication singleton, so that instance must exist before any method that uses these
	 * headers runs.
	 */
	private static Map<String, String> getHeaders(String uid) {
		Map<String, String> header = new HashMap<String, String>();
		
		header.put("ContentType", contentType);
		header.put("Accept", accept);
		header.put("userid", uid);
		header.put("clientid", clientId);
		// The clock is read once and the same string feeds both the timestamp header and sign, so
		// the header and its signature always match; reading the clock twice could pair a
		// signature with a different timestamp.
		String timestamp = Util.formatTimeString(System.currentTimeMillis());
		header.put("timestamp", timestamp);
		header.put("sign", sign(timestamp));
		// A new random UUID on each call, so no two requests built here reuse a transid except by
		// chance.
		header.put("transid", UUID.randomUUID().toString());
		header.put("deviceid", SBDApplication.getInstance().ensureUUIDIsExisting());
		header.put("screen", BusinessUtil.getScreen(SBDApplication.getInstance()));
		// Records the network type as NetworkStateManager reports it when the headers are built,
		// not when the request is actually sent.
		header.put("network", NetworkStateManager.getNetworkState().getName());
		header.put("channel", BusinessUtil.getChannelId(SBDApplication.getInstance()));
		header.put("version",  BusinessUtil.getVersionCode(SBDApplication.getInstance()));
		header.put("os", "android");
		
		return header;
	}
	
	/**
	 * Serialises the DTO and parses it back into a JSONObject so that the credential fields can be
	 * added to it. The handler must not be null, because the catch block calls onFailure on it
	 * without a check.
	 */
	public static void registerOrBindOpenUser(Context context, RegisterOrBindOpenUserDto user, HttpResponseHandler<RegisterOrBindOpenUserResultDto> handler) {
		String url = getUrl("authorize.svc/register");
		String bodyString = "";

		try {
			// JSONHelper must produce a JSON object here; an array or any other text makes the
			// JSONObject constructor throw, and the catch block then reports 500 with that
			// exception's message.
			String jsonString = JSONHelper.toJSON(user);
			JSONObject jsonObject = new JSONObject(jsonString);

			// put replaces an existing key, so any clientid, timestamp or sign field that the DTO
			// serialised is overwritten by these values.
			jsonObject.put("clientid", clientId);
			// This timestamp and signature belong to the body and are computed apart from the ones
			// getHeaders adds during the post call. If the clock moves on between the two, the
			// body and the headers carry different timestamps, each paired with its own signature.
			String timestamp = Util.formatTimeString(System.currentTimeMillis());
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("sign", sign(timestamp));
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<RegisterOrBindOpenUserResultDto>>client = new HttpBaseClient<ObjectHttpResponseHandler<RegisterOrBindOpenUserResultDto>>();
			// getHeaders("") still builds the full header set, with the userid header set to the
			// empty string.
			client.post(context, getHeaders(""), url, bodyString, contentType, new ObjectHttpResponseHandler<RegisterOrBindOpenUserResultDto>(handler, RegisterOrBindOpenUserResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Same steps as registerOrBindOpenUser with a different path and types: serialise the DTO, add
	 * clientid, timestamp and sign to the body, then post with an empty userid header. A null
	 * handler fails in the catch block just as it does there.
	 */
	public static void registerAccount(Context context, RegisterUserDto user, HttpResponseHandler<RegisterUserResultDto> handler) {
		String url = getUrl("authorize.svc/registeraccount");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(user);
			JSONObject jsonObject = new JSONObject(jsonString);

			jsonObject.put("clientid", clientId);
			String timestamp = Util.formatTimeString(System.currentTimeMillis());
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("sign", sign(timestamp));
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>>();
			client.post(context, getHeaders(""), url, bodyString, contentType, new ObjectHttpResponseHandler<RegisterUserResultDto>(handler, RegisterUserResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Builds the same body as registerAccount from a RegisterUserDto and reads the same result
	 * type; the path is the only difference.
	 */
	public static void login(Context context, RegisterUserDto user, HttpResponseHandler<RegisterUserResultDto> handler) {
		String url = getUrl("authorize.svc/login");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(user);
			JSONObject jsonObject = new JSONObject(jsonString);

			jsonObject.put("clientid", clientId);
			String timestamp = Util.formatTimeString(System.currentTimeMillis());
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("sign", sign(timestamp));
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>>();
			client.post(context, getHeaders(""), url, bodyString, contentType, new ObjectHttpResponseHandler<RegisterUserResultDto>(handler, RegisterUserResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Builds the body from scratch instead of from a DTO: the three credential fields followed by
	 * account.
	 */
	public static void checkAccount(Context context, String account, HttpResponseHandler<RegisterUserResultDto> handler) {
		String url = getUrl("authorize.svc/checkaccount");
		String bodyString = "";

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("clientid", clientId);
			String timestamp = Util.formatTimeString(System.currentTimeMillis());
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("sign", sign(timestamp));

			// JSONObject.put with a null value removes the key instead of storing null, so a null
			// account is simply left out of the body.
			jsonObject.put("account", account);

			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<RegisterUserResultDto>>();
			client.post(context, getHeaders(""), url, bodyString, contentType, new ObjectHttpResponseHandler<RegisterUserResultDto>(handler, RegisterUserResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	/**
	 * Nothing here is inside a try, so an exception from getHeaders or client.get reaches the
	 * caller rather than the handler. The same holds for every GET method in this file that uses
	 * user headers.
	 */
	public static void getUser(String uid, HttpResponseHandler<UserDto> handler) {
		String url = getUrl("user.svc/current");
		
		HttpBaseClient<ObjectHttpResponseHandler<UserDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<UserDto>>();
        client.get(getHeaders(uid), url, null, new ObjectHttpResponseHandler<UserDto>(handler, UserDto.class));
	}
	
	/**
	 * The round trip through JSONObject adds no fields. It only rejects serialised text that is
	 * not a JSON object, which then reaches the handler as a 500 failure.
	 */
	public static void updateUser(Context context, String uid, UpdateUserDto updateUserDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("user.svc/update");
		String bodyString = "";
		
		try {
			String jsonString = JSONHelper.toJSON(updateUserDto);
			JSONObject jsonObject = new JSONObject(jsonString);

			bodyString = jsonObject.toString();
			
			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * The old and new passwords go into the body as given, under oldpwd and pwd. A null value
	 * drops its key, as JSONObject.put does with null.
	 */
	public static void updateUserPwd(Context context, String uid, String oldPwd, String newPwd, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("user.svc/updatepwd");
		String bodyString = "";

		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("oldpwd", oldPwd);
			jsonObject.put("pwd", newPwd);

			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Two different users travel in this request: the caller's uid goes in the userid header, and
	 * the user being looked up goes in the userid query parameter.
	 */
	public static void getOtherUser(String uid, String otheruid, HttpResponseHandler<OtherUserDto> handler) {
		String url = getUrl("user.svc/get");
		
		RequestParams params = new RequestParams();
		params.add("userid", otheruid);
		
		HttpBaseClient<ObjectHttpResponseHandler<OtherUserDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<OtherUserDto>>();
        client.get(getHeaders(uid), url, params, new ObjectHttpResponseHandler<OtherUserDto>(handler, OtherUserDto.class));
	}
	
	/**
	 * Posts the serialised DTO with full headers. A serialisation or JSON parse error is reported
	 * to the handler as 500 and no request is sent.
	 */
	public static void addPushTerminal(Context context, String uid, AddPushTerminalDto addPushterminalDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("user.svc/addpushterminal");
		String bodyString = "";
		
		try {
			String jsonString = JSONHelper.toJSON(addPushterminalDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Same shape as addPushTerminal; only the DTO type and the endpoint differ.
	 */
	public static void deletePushTerminal(Context context, String uid, DeletePushTerminalDto deletePushterminalDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("user.svc/deletepushterminal");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(deletePushterminalDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * The result class is an array class, so the handler receives an OpenPlatformDto array rather
	 * than a single object.
	 */
	public static void getUserOpenPlatform(String uid, HttpResponseHandler<OpenPlatformDto[]> handler) {
		String url = getUrl("user.svc/currentopenplatform");
		
		HttpBaseClient<ObjectHttpResponseHandler<OpenPlatformDto[]>> client = new HttpBaseClient<ObjectHttpResponseHandler<OpenPlatformDto[]>>();
        client.get(getHeaders(uid), url, null, new ObjectHttpResponseHandler<OpenPlatformDto[]>(handler, OpenPlatformDto[].class));
	}
	
	/**
	 * Same pattern as getUserOpenPlatform, returning a PushTerminalDto array; the path string is
	 * used exactly as written.
	 */
	public static void getUserPushTerminal(String uid, HttpResponseHandler<PushTerminalDto[]> handler) {
		String url = getUrl("user.svc/currenpushterminal");
		
		HttpBaseClient<ObjectHttpResponseHandler<PushTerminalDto[]>> client = new HttpBaseClient<ObjectHttpResponseHandler<PushTerminalDto[]>>();
        client.get(getHeaders(uid), url, null, new ObjectHttpResponseHandler<PushTerminalDto[]>(handler, PushTerminalDto[].class));
	}
	
	/**
	 * appoint is passed through RequestParams rather than pasted into the URL, so HttpBaseClient,
	 * not this class, decides how it is encoded.
	 */
	public static void getOneSecret(String uid, String appoint, HttpResponseHandler<SecretDto> handler) {
        String url = getUrl("secret.svc/getone");
		
		RequestParams params = new RequestParams();
		params.add("appoint", appoint);
		
		HttpBaseClient<ObjectHttpResponseHandler<SecretDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<SecretDto>>();
        client.get(getHeaders(uid), url, params, new ObjectHttpResponseHandler<SecretDto>(handler, SecretDto.class));
    }

    /**
     * Differs from getOneSecret only in the path and in the result class, SecretDtoV2; the appoint
     * parameter is sent the same way.
     */
    public static void getOneSecretV2(String uid, String appoint, HttpResponseHandler<SecretDtoV2> handler) {
        String url = getUrl("secret.svc/getonesecret");

        RequestParams params = new RequestParams();
        params.add("appoint", appoint);

        HttpBaseClient<ObjectHttpResponseHandler<SecretDtoV2>> client = new HttpBaseClient<ObjectHttpResponseHandler<SecretDtoV2>>();
        client.get(getHeaders(uid), url, params, new ObjectHttpResponseHandler<SecretDtoV2>(handler, SecretDtoV2.class));
    }
	
	/**
	 * Posts the serialised AddSecretDto with the caller's headers, and the handler receives an
	 * AddSecretResultDto.
	 */
	public static void addSecret(Context context, String uid, AddSecretDto addSecretDto, HttpResponseHandler<AddSecretResultDto> handler) {
		String url = getUrl("secret.svc/add");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(addSecretDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();
		
			HttpBaseClient<ObjectHttpResponseHandler<AddSecretResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<AddSecretResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<AddSecretResultDto>(handler, AddSecretResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

    /**
     * Posts an AddJigsawSecretDto to the addjigsaw path but maps the reply onto the same
     * AddSecretResultDto as addSecret, so both kinds of creation share one result type.
     */
    public static void addSecretV2(Context context, String uid, AddJigsawSecretDto addSecretDto, HttpResponseHandler<AddSecretResultDto> handler) {
        String url = getUrl("secret.svc/addjigsaw");
        String bodyString = "";

        try {
            String jsonString = JSONHelper.toJSON(addSecretDto);
            JSONObject jsonObject = new JSONObject(jsonString);
            bodyString = jsonObject.toString();

            HttpBaseClient<ObjectHttpResponseHandler<AddSecretResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<AddSecretResultDto>>();
            client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<AddSecretResultDto>(handler, AddSecretResultDto.class));
        } catch (Exception e) {
            L.e(TAG + e.getMessage());
            handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

	/**
	 * Serialise, round trip, then post with full headers; the handler receives a ResultDto.
	 */
	public static void realSecret(Context context, String uid, RealSecretDto realSecretDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("secret.svc/real");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(realSecretDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Same steps as realSecret against the decryptresult path.
	 */
	public static void decryptSecretResult(Context context, String uid, DecryptSecretResultDto decryptSecretResultDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("secret.svc/decryptresult");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(decryptSecretResultDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();
			
			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	
	/**
	 * Private and reached only through share, which supplies a handler that just logs.
	 */
	private static void addShare(Context context, String uid, AddShareDto addShareDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("share.svc/add");
		String bodyString = "";
		
		try {
			String jsonString = JSONHelper.toJSON(addShareDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();

			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	

	/**
	 * Sends the share record and gives the caller no way to learn the outcome: success and failure
	 * are only written to the log. The from value becomes the DTO's whither field.
	 */
	public static void share(Context context, String uid, String from) {
		AddShareDto dto = new AddShareDto();
		dto.setWhither(from);
		
		// This anonymous handler is never null, so the catch path in addShare can always report to
		// it.
		addShare(context, uid, dto, new HttpResponseHandler<ResultDto>() {
			@Override
			public void onSuccess(final ResultDto result) {
				L.i(TAG + " 调用平台平台分享接口成功：result:" + result);
			}
			@Override
			public void onFailure(final int code, final String error) {
				L.e(TAG + "调用平台分享接口出错：code:" + code + ";error:" + error);
			}
		});
	}
	
	
	/**
	 * maxid is sent as a query parameter through RequestParams. As with the other header-based
	 * GETs, a failure to build the request is thrown to the caller instead of being reported to
	 * the handler.
	 */
	public static void getMessageIncremental(String uid, String maxid, HttpResponseHandler<IncrementalMessageDto> handler) {
		String url = getUrl("message.svc/getincremental");
		
		RequestParams params = new RequestParams();
		params.add("maxid", maxid);
				
		HttpBaseClient<ObjectHttpResponseHandler<IncrementalMessageDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<IncrementalMessageDto>>();
        client.get(getHeaders(uid), url, params, new ObjectHttpResponseHandler<IncrementalMessageDto>(handler, IncrementalMessageDto.class));
	}
	
	public static void addMessage(Context context, String uid, AddMessageDto addMessageDto, HttpResponseHandler<AddMessageResultDto> handler) {
		String url = getUrl("message.svc/add");
		String bodyString = "";
		
		try {
			String jsonString = JSONHelper.toJSON(addMessageDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();
			
			HttpBaseClient<ObjectHttpResponseHandler<AddMessageResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<AddMessageResultDto>>();
			client.post(context, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<AddMessageResultDto>(handler, AddMessageResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	
	/**
	 * The version check uses only content headers, so it carries no user id, device id or
	 * signature. currentversion and client are sent as query parameters.
	 */
	public static void getNewVersion(String currentversion, String client, HttpResponseHandler<NewVersionDto> handler) {
		String url = getUrl("version.svc/getnewversion");
		
		RequestParams params = new RequestParams();
		params.add("currentversion", currentversion);
		params.add("client", client);
		
		// The local variable is named hclient because the parameter is already called client, and
		// Java does not allow a local variable to reuse a parameter's name in the same scope.
		HttpBaseClient<ObjectHttpResponseHandler<NewVersionDto>> hclient = new HttpBaseClient<ObjectHttpResponseHandler<NewVersionDto>>();
		hclient.get(getRequestHeaders(), url, params, new ObjectHttpResponseHandler<NewVersionDto>(handler, NewVersionDto.class));
	}
	
	
	/**
	 * Feedback uses the minimal headers, so the request carries neither a user id nor a signature;
	 * the body is the serialised DTO after the JSONObject round trip.
	 */
	public static void addFeedback(Context context, AddFeedbackDto addFeedbackDto, HttpResponseHandler<ResultDto> handler) {
		String url = getUrl("feedback.svc/add");
		String bodyString = "";

		try {
			String jsonString = JSONHelper.toJSON(addFeedbackDto);
			JSONObject jsonObject = new JSONObject(jsonString);
			bodyString = jsonObject.toString();
			
			HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
			client.post(context, getRequestHeaders(), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
		} catch (Exception e) {
			L.e(TAG + e.getMessage());
			handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
	
	// MD5 signature over the client credentials and the request timestamp
	private static String sign(String timestamp) {
		// The name and value pairs are joined with no separators. With timestamp T the input is
		// "client_id=" followed by the id, then "client_key=" followed by the secret, then
		// "timestamp=T". The server must build the same text, so changing the order, a label or
		// any spacing changes every signature.
		String baseString = "client_id="+ clientId + "client_key="+ clientSecret +"timestamp=" + timestamp;
		
		return Util.md5(baseString);
	}
	
	/**
	 * Plain concatenation with no encoding and no slash handling; callers that need a query string
	 * add it themselves.
	 */
	private static String getUrl(String url) {
		return baseUrl + url;
	}

        /**
         * Public so other code can build revelation URLs the same way: getRevelationUrl("add")
         * yields the base followed by "revelation.svc/add".
         */
        public static String getRevelationUrl(String url) {
            return baseUrl + "revelation.svc/" + url;
        }

        /**
         * Same as getRevelationUrl with the prefix "singleexplosion.svc/".
         */
        public static String getExplosionUrl(String url) {
            return baseUrl + "singleexplosion.svc/" + url;
        }

        /**
         * The JSONHelper output is posted as it is, with no JSONObject round trip, so text that is
         * not a JSON object is not rejected before sending. A null handler only means the catch
         * block skips its failure report.
         */
        public static void addRevelation(Context mContext, String uid, RevelationDto revelation, HttpResponseHandler<ResultDto> handler) {
            String url = getRevelationUrl("add");
            String bodyString = null;
            try {
                bodyString = JSONHelper.toJSON(revelation);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * The user id is sent only as the userid query value, and the minimal headers carry no
         * identity of their own.
         */
        public static void getUserDefaultCircle(Context mContext, String uid, String order, int page, int pageSize, HttpResponseHandler<PageRevelationDto> handler) {
            // Query values are inserted as given. Only upload and the circle search pass theirs
            // through urlEncode. For example, page 2 and pageSize 20 give "pageindex=2&pagesize=20".
            String url = getRevelationUrl(String.format("userdefault?userid=%s&order=%s&pageindex=%s&pagesize=%s", uid, order, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageRevelationDto>(handler, PageRevelationDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Same pattern as addRevelation: the reply DTO is serialised directly and posted with full
         * headers to the addreply path.
         */
        public static void addReveReply(Context mContext, String uid, RevelationReplyDto reply, HttpResponseHandler<ResultDto> handler) {
            String url = getRevelationUrl("addreply");
            String bodyString = null;
            try {
                bodyString = JSONHelper.toJSON(reply);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * cid fills the circleid query value unencoded, and the paging values are turned into text
         * the same way as in getUserDefaultCircle.
         */
        public static void getCircleRevelationById(Context mContext, String cid, String order, int page, int pageSize, HttpResponseHandler<PageRevelationDto> handler) {
            String url = getRevelationUrl(String.format("circlerevelation?circleid=%s&order=%s&pageindex=%s&pagesize=%s", cid, order, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageRevelationDto>(handler, PageRevelationDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * classify and order are placed unencoded in the query, the searched name URL-encoded. A
         * null becomes the text "null".
         */
        public static void getCircles(Context context, String classify, String name, String order, int page, int pageSize, HttpResponseHandler<PageRevelationCircleDto> handler) {
            // For example, name "a b&c" is encoded as "a+b%26c", while an empty name stays empty
            // and gives "name=&order=".
            String url = getRevelationUrl(String.format("circles?classify=%s&name=%s&order=%s&pageindex=%s&pagesize=%s", classify, urlEncode(name), order, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageRevelationCircleDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageRevelationCircleDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageRevelationCircleDto>(handler, PageRevelationCircleDto.class));

            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * reveId is placed in the query unencoded, and the request uses the minimal headers.
         */
        public static void getDetailRevelationById(Context mContext, String uid, String reveId, HttpResponseHandler<RevelationDto> handler) {
            String url = getRevelationUrl(String.format("getone?revelationid=%s", reveId));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<RevelationDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<RevelationDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<RevelationDto>(handler, RevelationDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * page and pageSize are not range-checked: page 0 is sent as "0" and -1 as "-1", and the
         * server decides what they mean.
         */
        public static void getRevelationReply(Context mContext, String reveId, int page, int pageSize, HttpResponseHandler<PageRevelationReplyDto> handler) {
            String url = getRevelationUrl(String.format("getrevelationreply?revelationid=%s&pageindex=%s&pagesize=%s", reveId, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageRevelationReplyDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageRevelationReplyDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageRevelationReplyDto>(handler, PageRevelationReplyDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Takes no user id; the query holds only order and paging, and the minimal headers carry
         * no identity.
         */
        public static void getUserRevelation(Context mContext, String order, int page, int pageSize, HttpResponseHandler<PageRevelationDto> handler) {
            String url = getRevelationUrl(String.format("myrevelation?order=%s&pageindex=%s&pagesize=%s", order, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageRevelationDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageRevelationDto>(handler, PageRevelationDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * The body holds only circleid, so a null cid is dropped by JSONObject.put and the body
         * sent is "{}".
         */
        public static void setDefaultRevelation(Context mContext, String uid, String cid, HttpResponseHandler<ResultDto> handler) {
            String url = getRevelationUrl("setdefault");
            try {
                JSONObject obj = new JSONObject();
                obj.put("circleid", cid);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, obj.toString(), contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * number is turned into decimal text and put in the query, so 10 becomes
         * "gethot?number=10".
         */
        public static void getHot(Context mContext, int number, HttpResponseHandler<RevelationDto[]> handler) {
            String url = getRevelationUrl(String.format("gethot?number=%s", "" + number));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<RevelationDto[]>> client = new HttpBaseClient<ObjectHttpResponseHandler<RevelationDto[]>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<RevelationDto[]>(handler, RevelationDto[].class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * The comment type is sent as a string, so commentType 2 becomes "type":"2". content and
         * revelationid are sent as given, and a null value drops its key.
         */
        public static void comment(Context mContext, String uid, String revId, String content, int commentType, HttpResponseHandler<ResultDto> handler) {
            String url = getRevelationUrl("comment");
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", commentType + "");
                obj.put("content", content);
                obj.put("revelationid", revId);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, obj.toString(), contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * bucketName, fileName and contentType are URL-encoded before going into the query, so
         * "image/jpeg" appears as "image%2Fjpeg". Inside this method contentType is the parameter,
         * so the entity and the post use the caller's type and not the JSON field.
         */
        public static void upload(Context mContext, String uid, String bucketName, String fileName, InputStream instream, String contentType, HttpResponseHandler<UploadFileResponseDto> hander) {
            String baseurl = getUrl("common.svc/uploadfile");
            String url = String.format("%s?bucketName=%s&fileName=%s&contentType=%s", baseurl, urlEncode(bucketName), urlEncode(fileName), urlEncode(contentType));
            // Logs the full request URL, including the encoded bucket and file names, at info
            // level.
            L.i(TAG, url);
            InputStreamEntity entity;
            try {
                // The stream is read to its end first, so the body length is its whole remaining
                // size whatever its available() says. The stream is not closed here.
                byte[] bytes = Util.readAll(instream);
                // The whole upload is held in memory as one byte array: a stream with 3 bytes left
                // yields a 3-byte body whose declared length is 3.
                entity = new InputStreamEntity(new ByteArrayInputStream(bytes), bytes.length);
            } catch (IOException e) {
                L.e(TAG + String.format("上传文件[%s]失败,contentType[%s],error[%s]", url, contentType, e.toString()));
                if (hander != null)
                    hander.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                // Stops before any request when the stream cannot be read.
                return;
            }
            HttpBaseClient<ObjectHttpResponseHandler<UploadFileResponseDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<UploadFileResponseDto>>();
            // String.valueOf on a null uid produces the text "null", which is then sent as the
            // userid header.
            client.post(mContext, getHeaders(String.valueOf(uid)), url, entity, contentType, new ObjectHttpResponseHandler<UploadFileResponseDto>(hander, UploadFileResponseDto.class));
        }

        /**
         * Creating the File and the FileEntity happens outside the try, so an exception there
         * reaches the caller. An exception thrown by the post is caught and dropped, and the
         * handler gets no call in that case.
         */
        public static void upload(Context mContext, String uid, String bucketName, String fileName, String filePath, String contentType, HttpResponseHandler<UploadFileResponseDto> hander) {
            String baseurl = getUrl("common.svc/uploadfile");
            String url = String.format("%s?bucketName=%s&fileName=%s&contentType=%s", baseurl, urlEncode(bucketName), urlEncode(fileName), urlEncode(contentType));
            File file = new File(filePath);
            HttpEntity entity = new FileEntity(file, contentType);
            try {
                HttpBaseClient<ObjectHttpResponseHandler<UploadFileResponseDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<UploadFileResponseDto>>();
                client.post(mContext, getHeaders(String.valueOf(uid)), url, entity, contentType, new ObjectHttpResponseHandler<UploadFileResponseDto>(hander, UploadFileResponseDto.class));
            } catch (Exception e) {
            }
        }

        /**
         * null and "" are returned unchanged. Anything else is form-encoded as UTF-8, so a space
         * becomes "+", "/" becomes "%2F" and "é" becomes "%C3%A9". If encode throws, the original
         * text is returned unencoded.
         */
        private static String urlEncode(String src) {
            if (!TextUtils.isEmpty(src)) {
                try {
                    src = URLEncoder.encode(src, "utf-8");
                } catch (Exception e) {

                }
            }
            return src;
        }

        /**
         * Posts the serialised ExplosionDto as JSONHelper produces it, with full headers, in the
         * same way as addRevelation.
         */
        public static void addExplosion(Context mContext, String uid, ExplosionDto dto, HttpResponseHandler<ResultDto> handler) {
            String url = getExplosionUrl("add");
            String bodyString = null;
            try {
                bodyString = JSONHelper.toJSON(dto);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Same as addExplosion, posting an ExplosionReplyDto to the addreply path.
         */
        public static void addExplosionReply(Context mContext, String uid, ExplosionReplyDto dto, HttpResponseHandler<ResultDto> handler) {
            String url = getExplosionUrl("addreply");
            String bodyString = null;
            try {
                bodyString = JSONHelper.toJSON(dto);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, bodyString, contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * POST with an empty body and replyid in the query, unencoded. The base URL is joined in
         * before String.format runs, so any "%" in it would be read as a format specifier.
         */
        public static void allowExplosionReply(Context mContext, String uid, String replyId, HttpResponseHandler<ResultDto> handler) {
            String url = String.format(getExplosionUrl("allowreply") + "?replyid=%s", replyId);
            try {
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, "", contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        public static void getUserDefaultCircleExplosion(Context mContext, String uid, String order, int page, int pageSize, HttpResponseHandler<PageExplosionDto> handler) {
            // The whole URL, base included, goes through String.format, so the base must contain
            // no "%". %d formats the ints using the default locale, while the revelation methods
            // turn ints into text with "" + page.
            String url = String.format(getExplosionUrl("userdefault?userid=%s&order=%s&pageindex=%d&pagesize=%d"), uid, order, page, pageSize);
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageExplosionDto>(handler, PageExplosionDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Formats number with %d inside the path only, then joins the result to the base, so the
         * base itself is never passed through String.format here.
         */
        public static void getHostExplosion(Context mContext, int number, HttpResponseHandler<ExplosionDto[]> handler) {
            String url = getExplosionUrl(String.format("gethot?number=%d", number));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<ExplosionDto[]>> client = new HttpBaseClient<ObjectHttpResponseHandler<ExplosionDto[]>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<ExplosionDto[]>(handler, ExplosionDto[].class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * reveId fills singleexplosionid unencoded, and the request uses the minimal headers.
         */
        public static void getExplosionById(Context mContext, String uid, String reveId, HttpResponseHandler<ExplosionDto> handler) {
            String url = getExplosionUrl(String.format("getone?singleexplosionid=%s", reveId));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<ExplosionDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ExplosionDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<ExplosionDto>(handler, ExplosionDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Only the path template is formatted, with %d for the paging values, before
         * getExplosionUrl prefixes it.
         */
        public static void getExplosionReply(Context mContext, String reveId, int page, int pageSize, HttpResponseHandler<PageExplosionReplyDto> handler) {
            String url = getExplosionUrl(String.format("getsingleexplosionreply?singleexplosionid=%s&pageindex=%d&pagesize=%d", reveId, page, pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageExplosionReplyDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageExplosionReplyDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageExplosionReplyDto>(handler, PageExplosionReplyDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Converts the paging values with "" + int, like the revelation methods and unlike the
         * other explosion reads, so the digits do not depend on the locale.
         */
        public static void getUserExplosion(Context mContext, String order, int page, int pageSize, HttpResponseHandler<PageExplosionDto> handler) {
            String url = getExplosionUrl(String.format("mysingleexplosion?order=%s&pageindex=%s&pagesize=%s", order, "" + page, "" + pageSize));
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageExplosionDto>(handler, PageExplosionDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * The body keys are type, content and singleexplosionId with a capital I, unlike
         * revelationid in the revelation comment call. commentType 3 is sent as "3".
         */
        public static void commentExplosion(Context mContext, String uid, String revId, String content, int commentType, HttpResponseHandler<ResultDto> handler) {
            String url = getExplosionUrl("comment");
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", commentType + "");
                obj.put("content", content);
                obj.put("singleexplosionId", revId);
                HttpBaseClient<ObjectHttpResponseHandler<ResultDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<ResultDto>>();
                client.post(mContext, getHeaders(uid), url, obj.toString(), contentType, new ObjectHttpResponseHandler<ResultDto>(handler, ResultDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }

        /**
         * Formats after joining the base, like getUserDefaultCircleExplosion, so the base must
         * contain no "%" and the paging values follow the default locale's %d digits.
         */
        public static void getCircleExplosionById(Context mContext, String cid, String order, int page, int pageSize, HttpResponseHandler<PageExplosionDto> handler) {
            String url = String.format(getExplosionUrl("circlesingleexplosion?circleid=%s&order=%s&pageindex=%d&pagesize=%d"), cid, order, page, pageSize);
            try {
                HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>> client = new HttpBaseClient<ObjectHttpResponseHandler<PageExplosionDto>>();
                client.get(getRequestHeaders(), url, null, new ObjectHttpResponseHandler<PageExplosionDto>(handler, PageExplosionDto.class));
            } catch (Exception e) {
                L.e(TAG + e.getMessage());
                if (handler != null)
                    handler.onFailure(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
	
}
