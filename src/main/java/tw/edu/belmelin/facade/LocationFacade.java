/*
 * Spherical geometry helpers over latitude and longitude in degrees: a great-circle distance in
 * kilometres and a compass bearing built from that distance. getAngleOfTwoLocation measures the
 * north-south leg along the origin meridian with the same distance routine, turns it into an angle
 * from north, and then adjusts that angle by quadrant.
 */
package tw.edu.belmelin.facade;

import android.location.Location;

import java.util.Map;

public class LocationFacade {
	public static final int ANGLE_TYPE_RAD = 0;
	public static final int ANGLE_TYPE_DEG = 1;
	private static LocationFacade instance;
	private static final double EARTH_RAD_KM = 6371.009; // 地球半徑
	private static final double HALF_PI = 1.5707963267948966;

	public static LocationFacade getInstance() {
		if (instance == null)
			instance = new LocationFacade();

		return instance;
	}

	public double getDistanceKM(Location itemLocation,Location locationMe){

		return getDistanceKM(itemLocation.getLatitude(), itemLocation.getLongitude(), locationMe.getLatitude(), locationMe.getLongitude());

	}

	/**
	 * 取得origin與dest兩點間的距離(KM),
	 */
	public double getDistanceKM(double originLat, double originLon,
						  double destLat, double destLon) {
		// Haversine formula with a mean earth radius; e.g. two points one degree of latitude apart
		// give 6371.009 × π/180 ≈ 111.2 km.
		double latDistance = Math.toRadians(destLat - originLat);
		double lonDistance = Math.toRadians(destLon - originLon);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(originLat))
				* Math.cos(Math.toRadians(destLat)) * Math.sin(lonDistance / 2)
				* Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = EARTH_RAD_KM * c;

		return distance;

	}

	/**
	 * 取得兩點與正北方的夾角
	 */
	public double getAngleOfTwoLocation(double originLat, double originLon,double destLat, double destLon,int angleType) {
		return getAngleOfTwoLocation(originLat, originLon, destLat, destLon, angleType, null);
	}
	/**
	 * 取得兩點與正北方的夾角，若呼叫端有傳入結果Map，則回傳兩點距離
	 * @param angleType 0：rad , 1：degree
	 * @param resultMap 若不為null，會回傳兩點距離，放置於結果Map的distance鍵值下
	 */
	public double getAngleOfTwoLocation(double originLat, double originLon,double destLat, double destLon,
										int angleType,Map resultMap) {
		// 計算origin點與dest點的方位角
		double distance = getDistanceKM(originLat, originLon, destLat, destLon);
		// 球面三角公式
		double radian = Math.acos(getDistanceKM(originLat, originLon, destLat,
				originLon)
				/ distance);//整個的角度
		// radian is now acos of the meridian leg over the full distance, the angle from north
		// inside the north-east quadrant; e.g. a point due east gives acos(0) = π/2, or 90°.
		// Identical points divide zero by zero and give NaN.
		boolean	tx = ((destLon - originLon) >= 0);//東西向的判斷
		//是否在北方
		boolean	ty = ((destLat - originLat) >= 0);//南北向的判斷

		//不在東北方向時換算角度
		if (!tx || !ty) {
			// East and south maps to π − radian, west and south to π + radian, and west and north
			// to 2π − radian, giving a bearing from 0 to 2π measured clockwise from north.
			if (!ty && tx)  // 第二象限
				radian = Math.PI - radian;
			else if (!ty && !tx) // 第三象限
				radian += Math.PI;
			else if (ty && !tx)  // 第四象限
				radian = Math.PI * 2 - radian;
			else
				radian = 0.0;
		}
		// The distance stored here is in kilometres, boxed as a Double.
		if(resultMap!=null)
			resultMap.put("distance", distance);
		// Any angleType other than 0 or 1 throws.
		switch (angleType) {
			case ANGLE_TYPE_RAD:
				return radian;
			case ANGLE_TYPE_DEG:
				return Math.toDegrees(radian);
			default:
				throw new RuntimeException("不是合法的type");
		}

	}
}
