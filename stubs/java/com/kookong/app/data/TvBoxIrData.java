// Stand-in for the Kookong SDK's set-top box IR data (not served): filled by JSONUtil.readValue
// from the answer to a device-info post.
package com.kookong.app.data;

public class TvBoxIrData {
}
