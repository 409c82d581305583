/*
 * Callbacks an app implements to learn about its connection to the sharing service and about
 * activity, participant and content events. SEPManager forwards connection changes and service
 * events to it.
 */
package com.samsung.sepsdk;

public interface SEPEventListener {

  public void onSEPServiceConnected();

  public void onSEPServiceDisconnected();

  public void onSharedActivityStarted(String activityId);

  public void onshareActivityCreated(String activityId);

  public void onSharedActivityTerminated(String activityId);

  public void onParticipantJoined(String activityId, String participantId);

  public void onParticipantLeft(String activityId, String participantId);

  public void onIncomingShareContent(String activityId, String content);

  public void onsharedActivityUpdated(String activityId, String key, String value);
}
