/*
 * Pairs an activity result code with its optional Intent in final fields and makes the pair
 * Parcelable. writeToParcel and the Parcel constructor must stay in step: the result code, then a
 * 0/1 presence flag, then the Intent only when the flag is 1.
 */
package activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {

  private final int resultCode;
  private final Intent data;

  public ActivityResult(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  /**
   * Returns a readable name for a result code.
   */
  public static String resultCodeToString(int resultCode) {
    // Only the two standard constants get names; any other code, such as a custom value 5, comes
    // back as its decimal text "5".
    switch (resultCode) {
      case Activity.RESULT_CANCELED:
        return "RESULT_CANCELED";
      case Activity.RESULT_OK:
        return "RESULT_OK";
      default:
        return String.valueOf(resultCode);
    }
  }

  public Intent getData() {
    return data;
  }

  public int getResultCode() { return resultCode; }

  @Override public int describeContents() {
    return 0;
  }

  @Override public String toString() {
    return "ActivityResult{" + "resultCode=" + resultCodeToString(resultCode) + ", data=" + data + '}';
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.resultCode);
    // The flag lets a null Intent round-trip, because the reader otherwise could not tell whether
    // Intent bytes follow.
    dest.writeInt(this.data == null ? 0 : 1);
    if (this.data != null) this.data.writeToParcel(dest, flags);
  }

  ActivityResult(Parcel in) {
    this.resultCode = in.readInt();
    // Reads in the same order writeToParcel wrote. A flag of 0 restores null, and any other value
    // rebuilds the Intent from the bytes that follow.
    this.data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
  }

  public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
    @Override
    public ActivityResult createFromParcel(Parcel source) {
      return new ActivityResult(source);
    }

    @Override
    public ActivityResult[] newArray(int size) {
      return new ActivityResult[size];
    }
  };
}
