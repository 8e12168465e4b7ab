/*
 * Gives callers one place to send forms, upload files and crash reports, and upload queued
 * OfflineRequest messages, each passed on to the app's event dispatcher. Every request-based
 * upload first goes through withPayload, so the dispatcher sees the objects in the payload, and
 * the int the dispatcher returns is handed back to the caller. handleErrorResponse turns two kinds
 * of server error into session listener callbacks.
 */
package com.belrazo.binder;

import com.belrazo.binder.request.RequestListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHelper {
	private static final Logger log = LoggerFactory
			.getLogger(RequestHelper.class);
	
	private BinderManager app = null;

	public RequestHelper(BinderManager app) {
		this.app = app;
	}

	public String resolveLocalPath(String relativeUrl) {
		return app.getEventDispatcher().getLocalPath(relativeUrl);
	}

	/**
	 * Returns whatever string the dispatcher gives for the request.
	 */
	public String sendForm(String urlpath, String formData,
			RequestListener listener, Object userdata) {
		return app.getEventDispatcher().fetchResource(urlpath,
				formData, listener, userdata);
	}

	public int uploadFile(String filePath, String urlpath, boolean chunked,
			boolean resumeable, RequestListener listener, Object userdata) {
		return app.getEventDispatcher().queueUpload(urlpath, filePath,
				chunked, resumeable, listener, userdata);
	}

	/**
	 * The remote path is "/crashreport/" plus the last path segment, so "/tmp/logs/crash1.txt"
	 * becomes "/crashreport/crash1.txt"; no listener or user data is passed.
	 */
	public int uploadCrashReport(String filePath) {
		String remotePath = "/crashreport/";

		File file = new File(filePath);
		String name = file.getName();
		remotePath += name;

		int retCode = app.getEventDispatcher().uploadFile(filePath,
				remotePath, null, null);

		return retCode;
	}

	public int uploadPage(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadVector(withPayload(request),
				listener, data);
	}
	
	public int uploadPageComment(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadComment(withPayload(request),
				listener, data);
	}
	
	public int uploadPageElement(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadElements(withPayload(request),
				listener, data);
	}
	
	public int uploadProfilePictures(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadPictures(withPayload(request),
				listener, data);
	}
	
	/**
	 * Despite its name, submit goes out as an element file upload, and uploadResource falls back
	 * to it.
	 */
	public int submit(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadElementFile(withPayload(request),
				listener, data);
	}
	
	public int sendRequest(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		return app.getEventDispatcher().uploadTodoFile(withPayload(request),
				listener, data);
	}
	
	/**
	 * Only this upload checks the online state; the other request-based uploads go straight to the
	 * dispatcher.
	 */
	public int uploadComment(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		// Error code returned when the user is not online
		if (!app.isOnline()) {
			return 10103;
		}
		return app.getEventDispatcher().uploadPicture(withPayload(request), listener, data);
	}	
	
	/**
	 * Cancels the dispatcher's requests that were made for this listener.
	 */
	public void unregister(RequestListener listener) {
		app.getEventDispatcher().cancelRequests(listener);
	}

	/**
	 * response must not be null; nothing happens unless its data carries a user. requestId is
	 * compared as an error code: 150 reports quota details, and 413 or the client-body-max detail
	 * code reports an over-size upload.
	 */
	public void handleErrorResponse(int requestId,
			com.belrazo.proto.BelrazoMessages.Response response) {
		if (response.hasData() && response.getData().hasUser()) {
			if (requestId == 150) {
				if (app.sessionListener != null) {
					Map<String, Object> responseMap = new HashMap<String, Object>();

					com.belrazo.proto.BelrazoMessages.UserInfo userProto = response.getData().getUser();
					boolean isGroup = response.getData().hasGroup();

					// Example: a group response gives is_group true, the quota's current and max
					// values and group_name; a user response gives first_name, last_name and
					// user_name instead.
					responseMap.put("is_group", isGroup);

					if (userProto != null) {
						com.belrazo.proto.BelrazoMessages.UploadQuota quota = userProto.getUploadQuota();
						long max = quota.getMax();
						long current = quota.getCurrent();

						responseMap.put("monthly_upload_current", current);
						responseMap.put("monthly_upload_max", max);

						if (isGroup) {
							String orgName = response.getData().getGroup()
									.getName();

							responseMap.put("group_name", orgName);
						} else {
							String firstName = userProto.getFirstName();
							String lastName = userProto.getLastName();
							long userName = userProto.getUsername();

							responseMap.put("first_name", firstName);
							responseMap.put("last_name", lastName);
							responseMap.put("user_name", userName);
						}
						app.sessionListener.onUserGroupChanged(responseMap);
					}
				}
			} else if (requestId == 413
					|| requestId == com.belrazo.proto.BelrazoMessages.ResponseDetailCode.EXCEED_UPLOAD_CLIENT_BODY_MAX
							.getNumber()) {

				log.error("sequence=" + response.getSequence()
						+ ", error=" + requestId + ", messsage="
						+ response.getMessage());

				if (app.sessionListener != null) {
					app.sessionListener.onResourceUploadExceedSizeLimitation();
				}
			}
		}
	}

	/**
	 * A queued request names its objects in object; the resource manager reads them from the
	 * payload, so they are copied there when the payload is unset.
	 */
	private static com.belrazo.proto.BelrazoMessages.OfflineRequest withPayload(
			com.belrazo.proto.BelrazoMessages.OfflineRequest request) {
		// A null request, one that already has a payload, or one without an object passes through
		// unchanged; otherwise a rebuilt copy is returned, and the caller's message is not
		// modified.
		if (request != null && !request.hasPayload() && request.hasObject()) {
			return request.toBuilder().setPayload(request.getObject()).build();
		}
		return request;
	}

	/**
	 * Uploads a resource: a board carrying a file goes up as a board or todo file, otherwise as
	 * the file of a page element.
	 */
	public int uploadResource(com.belrazo.proto.BelrazoMessages.OfflineRequest request, RequestListener listener,
			Object data) {
		// The choice is made on the normalized request, so an object-only request is routed by its
		// copied payload; a null request goes to submit.
		com.belrazo.proto.BelrazoMessages.OfflineRequest br = withPayload(request);
		if (br != null && br.hasPayload() && br.getPayload().hasBoard()
				&& br.getPayload().getBoard().getFilesCount() > 0) {
			return sendRequest(br, listener, data);
		}
		return submit(br, listener, data);
	}

}
