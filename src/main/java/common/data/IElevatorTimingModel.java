package common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

/**
 * Elevator travel timing. Distances are in metres and times in seconds, matching the units the
 * models print in toString.
 */
public interface IElevatorTimingModel {
    /**
     * Default profile of 1.2 m/s² up to 2.5 m/s. Full speed is reached after 2.08 s and 2.60 m, so
     * rides shorter than 5.21 m never cruise.
     */
    public static final AccelModel DEF_MODEL = new AccelModel(1.2, 2.5);

    public double getTime(double dist);
    public double getDist(double t, double distGoal);
    public boolean canStop(double distance, double initVel);
    public String getModelName();

    /**
     * Symmetric profile: accelerate at accel, cruise at maxVel if the ride is long enough, then
     * brake at the same rate.
     */
    public static class AccelModel implements IElevatorTimingModel,Serializable {
        static final long serialVersionUID = 2L;
        public final double accel, maxVel;
        public AccelModel(double accel, double maxVel) {
            this.accel = accel;
            this.maxVel = maxVel;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(this.getClass())) return false;
            AccelModel m = (AccelModel)obj;
            return accel == m.accel && maxVel == m.maxVel;
        }
        @Override
        public int hashCode() {
            return 0xFA792345 ^ Objects.hash(accel,maxVel);
        }
        @Override
        public double getTime(double dist) {
            double time;

            // The model assumes that the elevator accelerates up, potentially reaches a maximum velocity, potentially stays at maximum velocity for some time, then slows to a stop.
            // The time needed to go half the distance of the ride is calculated, then doubled, since the profile is symmetrical.
            // Take absolute value of distance too, so this works going up or down.
            dist = Math.abs(dist)*0.5;      // We're calculating just half the travel time and doubling.
            
            double dAccelToMaxVel;                                       // distance to accelerate to max velocity.
            double tAccelToMaxVel = maxVel / accel;         // time to accelerate to max velocity.
            
            dAccelToMaxVel = 0.5*accel*tAccelToMaxVel*tAccelToMaxVel;   // distance to accelerate to max velocity.
            
            // With DEF_MODEL, a 10 m ride gives a 5 m half: 2.60 m accelerating plus 2.40 m
            // cruising for 0.96 s, so 3.04 s per half and 6.08 s total. A 4 m ride never cruises:
            // sqrt(2*2/1.2) = 1.83 s per half, 3.65 s total.
            if (dist > dAccelToMaxVel) {
                // Max velocity is reached, and the rest of the half trip is covered at constant velocity.
                double distConstVel = dist - dAccelToMaxVel;                // So we get the portion of our distance we travel at constant velocity.
                double tConstVel = distConstVel / maxVel;                   // And calculate the time for that.
                time = tConstVel + tAccelToMaxVel;
            }
            else {
                // Max velocity is never reached, so the whole half trip is spent accelerating: d = 1/2 a t**2.
                time = Math.sqrt(dist*2d/accel);
            }
                   
            // Results under 1e-06 s become exactly 0, so a zero-length ride reports no travel
            // time.
            return (2d*time >= 1e-06) ? 2d*time : 0d;         // and x2 to get our full trip time.  Make sure it's safely > 0 before returning.
        }

        /**
         * Distance covered after t seconds of a ride of length distGoal, on the same profile
         * getTime uses.
         */
        @Override
        public double getDist(double t, double distGoal) {            
            // Does the requested distance even allow it to get to maxVel?
            // At what point do we start slowing down?
            double tAccelMax = maxVel / accel;                              // time to accelerate up to max vel.
            // Braking mirrors accelerating, so this is twice the acceleration distance: 5.21 m for
            // DEF_MODEL.
            double dAccelDecelMax = 0.5*accel*tAccelMax*tAccelMax*2d;       // the total distance traveled while accelerating and decelerating, if we reach max vel.
            
            // Negative for short rides; only read in the branch where the ride is long enough to
            // cruise.
            double tMaxVelTot = (distGoal - dAccelDecelMax) / maxVel;   // how long we keep constant velocity around for, in total.
            
            double tAccel, tMaxVel, tDecel;
            double peakVelocity;
            // At exactly the accel-plus-brake distance, within 1e-06, the triangular branch below
            // runs; both branches give the same result there.
            if (theUtil.lt(dAccelDecelMax, distGoal, 1e-06) ) {      
                // If we reach max Vel at some point, this isn't hard.
                tAccel = Math.min(t, tAccelMax);     
                tMaxVel = Math.min(Math.max(0d, t-tAccelMax), tMaxVelTot);      // constrained to the amount of time we expect to take at max
                tDecel = Math.max(0d, t - tAccelMax - tMaxVelTot);   

                peakVelocity = maxVel;
            }
            else {
                // We need to figure out what the peak velocity was, and calculate distance from that.
                // Here we have used the equation:
                //   distTot = 0.5 * a * t1^2 + v1 * t2 - 0.5 * a * t2^2
                // This is an equation that assumes that you accelerate up to some velocity peak (v1) in t1 time, stay there for t2 time (if you are lucky), and come to a stop.
                // When our total distance is greater than what we get with an optimal accel-decel profile, the thing will reach maxVel, stay there for some time t2 > 0, and slow down to a stop.
                // When our total distance is LESS than that, we solve for that profile and use it for t1 (accel time in equation), and no maxVel time (t2 == 0s).

                double tHalfDuration = Math.sqrt(distGoal/accel);
                    
                tAccel = Math.min(t,tHalfDuration);
                tMaxVel = 0;
                tDecel = Math.max(0d, t - tHalfDuration);

                peakVelocity = accel * tHalfDuration;
            }
            double dAccel, dDecel, dMaxVel;
            dAccel = 0.5d * accel * tAccel * tAccel;
            dMaxVel = peakVelocity * tMaxVel;
            dDecel = peakVelocity * tDecel - (0.5d * accel * tDecel * tDecel);
                
            return dAccel + dMaxVel + dDecel;
        }
        @Override
        public boolean canStop(double distance, double initVel) {
            // Braking from initVel at accel takes initVel^2 / (2 accel) of distance.
            return theUtil.le(initVel * initVel / (2d * accel), distance, 1e-06);
        }
        @Override
        public String getModelName() {
            return Intl.intl("Acceleration");
        }
        @Override
        public String toString() {
            return String.format(Intl.intl("%1$s up to %2$s"), Global.format(new UnitDouble(accel, SI.METER.divide(SI.SECOND.pow(2)))), Global.format(new UnitDouble(maxVel, SI.METER.divide(SI.SECOND))));
        }
    }

    /**
     * Constant speed with no acceleration phase, so stopping is always possible.
     */
    public static class VelModel implements IElevatorTimingModel,Serializable {
        static final long serialVersionUID = 3L;
        public final double vel;
        public VelModel(double vel) {
            this.vel = vel;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(this.getClass())) return false;
            VelModel m = (VelModel)obj;
            return vel == m.vel;
        }
        @Override
        public int hashCode() {
            return 0x69823F ^ Objects.hashCode(vel);
        }
        @Override
        public double getTime(double dist) {
            dist = Math.abs(dist);
            return (dist / vel >= 1e-06) ? dist / vel : 0d;
        }
        @Override
        public double getDist(double t, double distGoal) {
            // distGoal is ignored; distance is vel*t, e.g. 2 m/s for 3 s gives 6 m.
            return t * vel;
        }
        @Override
        public boolean canStop(double distance, double initVel) {
            return true;
        }
        @Override
        public String getModelName() {
            return Intl.intl("Velocity");
        }
        @Override
        public String toString() {
            return String.format(Intl.intl("Constant %s"), Global.format(new UnitDouble(vel, SI.METER.divide(SI.SECOND))));
        }
    }

    /**
     * Table of ride time per ride distance, with defaultVel for distances not listed. Changes made
     * to timeMap after construction are not seen by lookups, which use the keyed copy built in the
     * constructor.
     */
    public static class DistModel implements IElevatorTimingModel,Serializable {
        static final long serialVersionUID = 4L;
        private static final double coeff = 10000d;
        public final Map<Double,Double> timeMap;
        public final double defaultVel;
        /**
         * If two table distances truncate to the same key, the one later in timeMap's iteration
         * order wins.
         */
        private final Map<Integer,Double> getTimeMap = new HashMap<>();
        public DistModel(Map<Double,Double> timeMap, double defaultVel) {
            this.timeMap = timeMap;
            this.defaultVel = defaultVel;
            for (Map.Entry<Double,Double> entry : this.timeMap.entrySet()) {
                getTimeMap.put(toKey(entry.getKey()), entry.getValue());
            }
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || !obj.getClass().equals(this.getClass())) return false;
            DistModel dm = (DistModel)obj;
            // Compares the keyed copy rather than timeMap, so tables whose distances differ only
            // below 1e-4 are equal.
            return defaultVel == dm.defaultVel && getTimeMap.equals(dm.getTimeMap);
        }
        @Override
        public int hashCode() {
            return 0xAF983623 ^ Objects.hash(defaultVel,getTimeMap);
        }
        private int toKey(double dist) {
            // Truncates toward zero: 3.00001 and 3.00009 both give 30000. Distances beyond about
            // 214748 saturate to Integer.MAX_VALUE and share one key.
            return (int)(dist*coeff);
        }
        @Override
        public double getTime(double dist) {
            // The key keeps the sign of dist, so a negative distance only matches a negative table
            // entry; the fallback uses the absolute value.
            int key = toKey(dist);
            Double time = getTimeMap.get(key);
            return (time != null)
            ? time
            : Math.abs(dist) / defaultVel;
        }
        @Override
        public double getDist(double t, double distGoal) {
            int key = toKey(distGoal);
            Double time = getTimeMap.get(key);
            // Scales the table time linearly: with 10 s listed for 20 m, t = 4 s gives 8 m.
            return (time != null)
            ? (t / time) * distGoal
            : defaultVel*t;
        }
        @Override
        public boolean canStop(double distance, double initVel) {
            return true;
        }
        @Override
        public String getModelName() {
            return Intl.intl("Legacy Pickup/Discharge");
        }
        @Override
        public String toString() {
            return getModelName();
        }
    }
}
