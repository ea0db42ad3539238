/*
 * Stand-in for Umeng's UpdateResponse (com.umeng.update.UpdateResponse): the description of an
 * available update. No update service exists here, so none is ever made.
 */
package com.umeng.update;

public class UpdateResponse {
}
