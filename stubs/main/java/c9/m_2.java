// Flutter embedding stand-in (short-named plugin registry type): the activity-result and
// permission-result listener types that app.activity.ActivityBinding takes (no members used).
package c9;

public interface m_2 {

    interface a_2 {
    }

    interface e_2 {
    }
}
