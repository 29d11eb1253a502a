/*
 * Computes a sunrise or sunset time in minutes for a date, latitude, longitude and zenith angle,
 * from the sun's equation of time and its declination. computeSunEventTime makes two passes: the
 * first evaluates the sun at the given date, and the second moves the date by the first pass's
 * result to refine it. The private helpers return mean longitude, mean anomaly and obliquity in
 * degrees as polynomials in centuries.
 */
package ru.yandex;

public final class SolarCalculator
{
  private static final double toDegrees(double rad)
  {
    return 180.0D * rad / Math.PI;
  }

  private static final double toRadians(double deg) {
    return Math.PI * deg / 180.0D;
  }

  private static final double meanLongitude(double julianCenturies)
  {
    double l = 280.46646D + (36000.76983D + 0.0003032D * julianCenturies) * julianCenturies;

    // Wraps the longitude into 0 to 360; the anomaly is left unwrapped because it only feeds sine
    // terms.
    while (l > 360.0D)
      l -= 360.0D;
    while (l < 0.0D)
      l += 360.0D;
    return l;
  }

  private static final double meanAnomaly(double julianCenturies)
  {
    return 357.52911D + (35999.05029D - 0.0001537D * julianCenturies) * julianCenturies;
  }

  private static final double meanObliquity(double julianCenturies)
  {
    double zeta = 23.0D + (26.0D + (21.448D - julianCenturies * (46.815D + julianCenturies * (0.00059D - julianCenturies * 0.001813D))) / 60.0D) / 60.0D;

    double omega = 125.04D - 1934.136D * julianCenturies;
    return zeta + 0.00256D * Math.cos(toRadians(omega));
  }

  /**
   * Moves angle by whole periods of rb - lb into [lb, rb); e.g. 370 with bounds 0 and 360 gives
   * 10.
   */
  public static final double normalizeAngle(double angle, double lb, double rb) {
    double d = rb - lb;
    double a = angle;
    while (a < lb) {
      a += d;
    }
    while (a >= rb) {
      a -= d;
    }
    return a;
  }

  public static final double computeSunEventTime(boolean isRise, double date, double lat, double lng, double zenith)
  {
    double time = 0.0D;
    for (int i = 0; i < 2; i++) {
      // Converts time from minutes to days before adding it; nDays counts days from 2451545 and
      // becomes centuries of 36525 days.
      double nDays = date + time / 1440.0D - 2451545.0D;
      double julianCenturies = nDays / 36525.0D;
      double eps = meanObliquity(julianCenturies);
      double lSun = meanLongitude(julianCenturies);
      double e = 0.016708634D - julianCenturies * (4.2037E-05D + 1.267E-07D * julianCenturies);
      double mSun = meanAnomaly(julianCenturies);
      double y = Math.tan(toRadians(eps) / 2.0D);
      y *= y;

      double tEqT = 4.0D * toDegrees(y * Math.sin(2.0D * toRadians(lSun)) - 2.0D * e * Math.sin(toRadians(mSun)) + 4.0D * e * y * Math.sin(toRadians(mSun)) * Math.cos(2.0D * toRadians(lSun)) - 0.5D * y * y * Math.sin(4.0D * toRadians(lSun)) - 1.25D * e * e * Math.sin(2.0D * toRadians(mSun)));

      eps = meanObliquity(julianCenturies);
      lSun = meanLongitude(julianCenturies);
      mSun = meanAnomaly(julianCenturies);

      double mSunRad = toRadians(mSun);
      double sinMSun = Math.sin(mSunRad);
      double c = sinMSun * (1.914602D - julianCenturies * (0.004817D + 0.000014D * julianCenturies)) + Math.sin(mSunRad + mSunRad) * (0.019993D - 0.000101D * julianCenturies) + Math.sin(mSunRad + mSunRad + mSunRad) * 0.000289D;

      double lambda = lSun + c;

      double omega = 125.04D - 1934.136D * julianCenturies;

      lambda = lambda - 0.00569D - 0.00478D * Math.sin(toRadians(omega));

      double sunDec = toDegrees(Math.asin(Math.sin(toRadians(eps)) * Math.sin(toRadians(lambda))));

      double latRad = toRadians(lat);
      sunDec = toRadians(sunDec);
      double hourAngle = Math.cos(toRadians(zenith)) / (Math.cos(latRad) * Math.cos(sunDec)) - Math.tan(latRad) * Math.tan(sunDec);
      double acosHourAngle;
      // Outside ±0.999, acos gives way to an infinity that makes time infinite: for a rise, below
      // -0.999 returns negative infinity and above 0.999 positive infinity; for a set, the signs
      // flip.
      if (hourAngle < -0.999D)
        acosHourAngle = Double.POSITIVE_INFINITY;
      else if (hourAngle > 0.999D)
        acosHourAngle = Double.NEGATIVE_INFINITY;
      else
        acosHourAngle = Math.acos(hourAngle);

      // 720 minutes is noon; each degree of longitude plus hour angle moves the event by 4
      // minutes, and the equation of time is subtracted.
      time = 720.0D - 4.0D * (lng + (isRise ? 1 : -1) * toDegrees(acosHourAngle)) - tEqT;

      if (time == Double.POSITIVE_INFINITY)
        return Double.POSITIVE_INFINITY;
      if (time == Double.NEGATIVE_INFINITY) {
        return Double.NEGATIVE_INFINITY;
      }
    }
    return time;
  }
}
