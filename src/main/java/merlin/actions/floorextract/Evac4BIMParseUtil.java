/*
 * Turns text from imported building data into occupancy profiles. parseProfiles splits the text
 * with parseProfileProps into one string map per braced block. It then builds a profile from each
 * map that has a name, passing speed text to parseDist to get a curve. It also attaches a default
 * wheelchair shape when a map marks the profile as mobility impaired. Each method wraps any
 * failure in an IllegalArgumentException that keeps the original message, so one bad value fails
 * the whole call rather than returning a partial result.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class Evac4BIMParseUtil {
	/**
	 * @param dist A plain number or an E4BIM distribution string.
	 * @param unit Units to put the parsed distribution in.
	 * @param constantVal Value used for a "Constant" distribution.
	 */
	public static ICurve parseDist(String dist, Unit<?> unit, double constantVal) throws IllegalArgumentException {
		// The outer catch turns every failure below into a new IllegalArgumentException with the
		// same message and the original as cause, including the IllegalArgumentExceptions thrown
		// by the switch and any NoSuchElementException from the tokenizer.
		try {
			try {
				// A plain number is tried first and becomes a constant curve; the distribution
				// syntax is parsed only when this parse throws a RuntimeException.
				final double val = theUtil.parseDoubleRobust(dist);
				return new ConstantCurve(new UnitDouble(val, unit));
			} catch (RuntimeException e) {
				// Parentheses and commas are dropped as separators, so "Uniform(1.2,1.8)" yields
				// the tokens Uniform, 1.2 and 1.8; spaces are not separators and stay inside the
				// tokens.
				final StringTokenizer tokenizer = new StringTokenizer(dist, "(),", false);
				final String type = tokenizer.nextToken();

				// The type match is exact and case-sensitive, so "uniform" or a name with a
				// leading space falls through to the default error.
				switch (type) {
				case "Constant":
					// Any arguments after Constant are ignored; the value comes from constantVal
					// instead.
					return new ConstantCurve(new UnitDouble(constantVal, unit));
				case "Uniform":
					// At least the needed number of arguments must follow the type; extra tokens
					// are ignored.
					if (tokenizer.countTokens() >= 2) {//minVal maxVal
						final double min = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double max = theUtil.parseDoubleRobust(tokenizer.nextToken());
						return new UniformCurve(new UnitDouble(min, unit), new UnitDouble(max, unit));
					}
					throw new IllegalArgumentException("Wrong number of arguments for Uniform distribution");
				case "Normal":
					// Arguments are read as min, max, mean, standard deviation, all in the same
					// unit; for example, Normal(0.5,1.5,1.0,0.2) gives a mean of 1.0 bounded to
					// 0.5..1.5.
					if (tokenizer.countTokens() >= 4) {//minVal maxVal mean stdDev
						final double min = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double max = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double mean = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double stdDev = theUtil.parseDoubleRobust(tokenizer.nextToken());
						return new StdNormCurve(new UnitDouble(min, unit), new UnitDouble(max, unit), new UnitDouble(mean, unit), new UnitDouble(stdDev, unit));
					}
					throw new IllegalArgumentException("Wrong number of arguments for Normal distribution");
				case "LogNormal":
					// The order here is min, max, location, scale, and location and scale take the
					// same unit as the bounds.
					if (tokenizer.countTokens() >= 4) {//minVal maxVal location scale
						final double min = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double max = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double loc = theUtil.parseDoubleRobust(tokenizer.nextToken());
						final double scale = theUtil.parseDoubleRobust(tokenizer.nextToken());
						return new LogNormCurve(new UnitDouble(min, unit), new UnitDouble(max, unit), new UnitDouble(loc, unit), new UnitDouble(scale, unit));
					}
					throw new IllegalArgumentException("Wrong number of arguments for LogNormal distribution");
				default:
					throw new IllegalArgumentException("Invalid distribution specified");
				}
			}
		} catch (Throwable t) {
			throw new IllegalArgumentException(t.getMessage(), t);
		}
	}

	/**
	 * Convert E4BIM profile description string as a collection of maps from the profile's property names to its values.
	 */
	private static Collection<Map<String,String>> parseProfileProps(String profiles) throws IllegalArgumentException {
		try {
			// Delimiters are returned as tokens so the loop can see where each profile opens and
			// closes; "{name=A; speed=1}" gives {, name, =, A, ;, " speed", =, 1, }.
			final StringTokenizer tokenizer = new StringTokenizer(profiles, "{}=;", true);
			final Collection<Map<String,String>> parsed = new ArrayList<>();
			Map<String, String> current = null;

			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				switch (token) {
				case "{":
					// A { while a profile is still open starts a new map, and the open one is
					// dropped.
					current = new HashMap<>();
					break;
				case "}":
					if (current == null) throw new IllegalArgumentException("Profile description must begin with {");
					parsed.add(current);
					current = null;
					break;
				case ";":
					//skip
					break;
				default:
					// Any text outside braces throws here, even a single space between } and {, so
					// profiles must be adjacent or separated only by ;.
					if (current == null) throw new IllegalArgumentException("Profile description must begin with {");

					String prop = token.trim();
					// The token after a name is consumed whether or not it is =, so a name without
					// = also loses the delimiter that follows it.
					if (tokenizer.countTokens() >= 2 && tokenizer.nextToken().equals("=")) {
						token = tokenizer.nextToken();

						// With "name=;", the ";" is taken as the value and the property is not
						// stored; with "name=}", the "}" still ends the profile.
						if (token.equals("}")) {
							parsed.add(current);
							current = null;
						} else if (!token.equals(";")) {
							current.put(prop, token.trim());
						}
					}

					//otherwise skip this token because it's not valid
					break;
				}
			}
			// A profile with no closing } is never added to the result.
			return parsed;
		} catch (Throwable t) {
			throw new IllegalArgumentException(t.getMessage(), t);
		}
	}

	/**
	 * Attempt to parse the provided String as a set of occupancy profiles.
	 */
	public static Collection<OccProfile> parseProfiles(String profiles, MerlinData md) {
		try {
			// The wheelchair shape is looked up once for all profiles: the first shape whose
			// animation tags equal the wheelchair tags and whose name equals the localized default
			// wheelchair name. It may be absent.
			final Optional<VehicleShape> impairedShape = md.vehicleShapes.flatten(VehicleShape.class).stream()
				.filter(shape -> shape.get(VehicleShape.PROP_ANIM_TAGS).equals(VehicleShape.AnimType.WHEELCHAIR.tags))
				.filter(shape -> shape.getName().equals(Intl.intl("Default Wheelchair")))
				.findFirst();

			final Collection<Map<String,String>> props = parseProfileProps(profiles);
			final Collection<OccProfile> createdProfiles = new ArrayList<>();

			// Maps without a name key are skipped and produce no profile.
			for (Map<String,String> propSet : props) {
				if (propSet.containsKey("name")) {
					final OccProfile profile = new OccProfile();
					profile.setName(propSet.get("name"));

					if (propSet.containsKey("speedProfile")) {
						// The speed value matters only when speedProfile is Constant:
						// speedProfile=Constant with speed=1.2 gives a constant 1.2, while
						// speedProfile=1.3 ignores speed. A missing speed gives 0.
						final double constSpeed = theUtil.parseDoubleRobust(propSet.getOrDefault("speed", "0"));
						profile.set(OccProfile.PROP_MAXVEL, parseDist(propSet.get("speedProfile"), SIUS.unit(5), constSpeed));
					}
					if (propSet.containsKey("diameter")) {
						profile.set(OccProfile.PROP_DIAMETER, new ConstantCurve(new UnitDouble(theUtil.parseDoubleRobust(propSet.get("diameter")), SIUS.unit(6))));
					}
					// Boolean.parseBoolean accepts only "true" in any letter case; if no
					// wheelchair shape was found, the profile is still marked as needing
					// assistance but no vehicle shape is set.
					if (propSet.containsKey("isMobilityImpaired") && Boolean.parseBoolean(propSet.get("isMobilityImpaired"))) {
						profile.set(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(true));
						impairedShape.ifPresent(vehicleShape -> profile.set(OccProfile.PROP_VEHICLE_SHAPE, vehicleShape));
					}

					createdProfiles.add(profile);
				}
			}

			return createdProfiles;
		} catch (Throwable t) {
			throw new IllegalArgumentException(t.getMessage(), t);
		}
	}
}
