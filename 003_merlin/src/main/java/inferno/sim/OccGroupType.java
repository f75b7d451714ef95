/*
 * Groups occupants of one group type into occupant groups during simulation updates. Agents queue
 * themselves with joinDynamically. Each update sorts that queue by occupant priority and first
 * tops up groups that are still open, per room when restrictRoom is set. When the queued list
 * differs from the previous update, it then runs a size-constrained k-means over the queue and
 * registers the resulting groups with the knowledge base. Groups that are not yet ready stay in
 * OpenGroups so later arrivals can fill them, and occupants the clustering leaves out are queued
 * again. One Random seeded with 1 drives size sampling, clustering and group colors.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.jscience.physics.units.Unit;

import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.util.stat.ICurve;

public class OccGroupType implements IOccGroup, Serializable{
	static final long serialVersionUID = 1L;
	private final int groupTypeID;
	public final String groupTypeName;
	public BehaviorSim behavior;
	public final double maxDistance, slowdownTime;
	public final boolean requiresLeader,respectSocialDist;
	public final ICurve minNumberOfMembers;
	public final ICurve prefNumberOfMembers;
	public final boolean allowSmallerGroups;
	/**
	 * Occupants waiting to be placed. joinDynamically fills it, agents leave it as they join open
	 * groups, and a clustering pass clears it and then refills it with the occupants it could not
	 * cluster.
	 */
	private List<OccAgent> newDynamicMembers = new ArrayList<>();
	private Random rnd;
	public final boolean useExactDistCalc;
	public final double heightMultiplier;
	public final boolean restrictRoom;
	public final Map<OccProfileSim,GroupCreationData> profileMap;
	private final boolean useProfileDist;
	public final OccProfileSim leaderProfile;
	/**
	 * Hash of the queued list at the last clustering; null until the first clustering, so the
	 * first update always clusters.
	 */
	private Integer oldMembersHash = null;
	private OpenGroups openGroups;
	private Color color;
	public final boolean isNoGroupType;
	
	public OccGroupType(int groupTypeID, String groupTypeName, double maxDistance, double slowdownTime, boolean requiresLeader, ICurve minNumberOfMembers, ICurve prefNumberOfMembers, boolean allowSmallerGroups, boolean useExactCalc, double heightMultiplier, boolean specifyProfileDist, Map<OccProfileSim,GroupCreationData> profileMap, OccProfileSim leaderProfile, boolean restrictRoom, Color color, boolean isNoGroupType, boolean respectSocialDist) {
		this.groupTypeID =groupTypeID;
		this.groupTypeName = groupTypeName;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minNumberOfMembers = minNumberOfMembers;
		this.prefNumberOfMembers = prefNumberOfMembers;
		this.allowSmallerGroups = allowSmallerGroups;
		this.useExactDistCalc = useExactCalc;
		this.heightMultiplier = heightMultiplier;
		this.useProfileDist = specifyProfileDist;
		this.profileMap = profileMap;
		this.leaderProfile = leaderProfile;
		this.restrictRoom = restrictRoom;
		this.openGroups = new OpenGroups(restrictRoom);
		this.rnd = new Random();
		// The fixed seed makes sampled sizes, clusters and group colors repeat from run to run.
		rnd.setSeed(1);
		this.color = color;
		this.isNoGroupType = isNoGroupType;
		this.respectSocialDist = respectSocialDist;
	}
	
	@Override
	public void update(KB kb) {
		if (isNoGroupType)// this group type is used to ensure no-groups occs (e.g., when their average group membership size is zero)
			return;
		cluster(kb);
	}

	@Override
	public synchronized void joinDynamically(OccAgent agent) {
		newDynamicMembers.add(agent);
	}

	private void cluster(KB kb) {
		// Orders by ascending occupant priority; the signum maps any difference to -1, 0 or 1, so
		// priorities 1.2 and 1.7 compare as -1 instead of truncating -0.5 to 0.
		newDynamicMembers.sort((a1,a2)-> (int) Math.signum(a1.getOcc().priority-a2.getOcc().priority));
		// Works on a copy so assignToOpenGroups can poll from it while removing joined agents from
		// the queue itself.
		LinkedList<OccAgent> newMembers = new LinkedList<>(newDynamicMembers);
		// update the open groups in the sim
		openGroups.update();
		
		// Buckets queued agents by their current node, keeping first-seen room order, so open
		// groups and clustering only combine occupants in the same room.
		Map<ANode, LinkedList<OccAgent>> roomMap = new LinkedHashMap<>();
		if (restrictRoom) {
			for (OccAgent a: newMembers) {
				roomMap.compute(a.getOcc().curNode, (k,v)-> {
					LinkedList<OccAgent> list = (v == null)?new LinkedList<>():v;
					list.add(a);
					return list;
				});
			}
		}
		// fill open groups
		if (!restrictRoom) {
			assignToOpenGroups(newMembers, null);
		} else {
			assignToOpenGroups(roomMap);
		}
		
		// if the members in this group type occ list have changed since the last update, update the clusters
		int newMembersHash = newMembers.hashCode();
		// Clustering is skipped when the queued list hashes the same as last time, so an unchanged
		// set of waiting agents is not reclustered every update; the queue is cleared only when
		// clustering runs.
		if (oldMembersHash == null || oldMembersHash != newMembersHash) {
			// update the clusters in this group type
			oldMembersHash = newMembersHash;
			// clear the pending dynamic members
			newDynamicMembers.clear();
			// perform kmeans clustering and create a list of new groups from the updated clusters
			if (!restrictRoom) {
				clusterKMeans(kb,newMembers);
			} else {// run the kmeans separately for occs in each room
				for (ANode room: roomMap.keySet()) {
					clusterKMeans (kb, roomMap.get(room));
				}
			}
		}
	}

	private void assignToOpenGroups(Map<ANode, LinkedList<OccAgent>> roomMap) {
		for (ANode room: roomMap.keySet()) {
			assignToOpenGroups(roomMap.get(room),room);
		}
	}

	/**
	 * For each open group, takes agents from the front of the list until the group is ready or the
	 * list is empty. Agents the group rejects are held aside and appended only after that group is
	 * done, so the next group can try them and the inner loop always ends.
	 */
	private void assignToOpenGroups(LinkedList<OccAgent> newMembers, ANode room) {
		Iterator<OccGroup> it = openGroups.getIterator(room);
		// A null iterator means no open groups have been recorded for this room.
		if (it == null)
			return;
		while (it.hasNext()) {
			OccGroup openGroup = it.next();
			List<OccAgent> addBack = new ArrayList<>();
			while (!openGroup.isReady() &&  !newMembers.isEmpty()) {
				OccAgent member = newMembers.poll();
				if (openGroup.canJoin(member)) {
					member.getOcc().occupantGroup = openGroup;
					openGroup.joinInstantly(member);
					newDynamicMembers.remove(member);
					//update leader if needed
					if ( openGroup.leaderProfile != null && !openGroup.hasLeader() && openGroup.leaderProfile == member.getOcc().parentProfile) {
						member.getOcc().isGroupLeader = true;
						openGroup.setLeader(member);
						
					}
				} else {// occ wasn't added to group - retry in the future
					addBack.add(member);
				}
				
			}
			newMembers.addAll(addBack);
		}
	}

	/**
	 * Clusters one batch, either all queued agents or one room's agents, turns each cluster into a
	 * group, and registers all new groups with the knowledge base in one call.
	 */
	private void clusterKMeans(KB kb, List<OccAgent> newMembers) {
		SizeConstrainedKMeans kmeans;
		if (newMembers.isEmpty()) {// no occ to cluster
			return;
		}
		
		kmeans=new SizeConstrainedKMeans(kb, newMembers, minNumberOfMembers, prefNumberOfMembers,
				allowSmallerGroups,useExactDistCalc,heightMultiplier,rnd, useProfileDist, profileMap);
		// perform the clustering
		SizeConstrainedKMeans.ClusteringResult result = kmeans.cluster();
		Set<SizeConstrainedKMeans.Cluster> clusters = result.clusters;
		// Agents the clustering could not place go back into the just-cleared queue and are
		// retried on the next update.
		newDynamicMembers.addAll(result.unClusteredOccs);
		// converting the clusters into new occupant groups
		Set<OccGroup> newGroups = new LinkedHashSet<OccGroup>();
		// IDs continue from the current group count, e.g. with 5 existing groups and 3 clusters
		// the new IDs are 5, 6 and 7.
		int groupID = kb.getOccupantGroups().size();
		for (SizeConstrainedKMeans.Cluster c : clusters) {
			OccGroup newGroup = createGroup(c, kb, groupID++);
			if (!newGroup.isReady()) // if the group is ready, then we can't add any more members (e.g., if we have only one member in a group)
				openGroups.add(newGroup);
			newGroups.add(newGroup);
		}
		kb.addOccupantGroups(newGroups);
	}

	/**
	 * The ready size is the cluster's min size when smaller groups are allowed, else its preferred
	 * size; with profile distributions this choice is made per profile. The leader is chosen and
	 * set before members join, then group.update(kb) runs on the filled group.
	 */
	private OccGroup createGroup(SizeConstrainedKMeans.Cluster c, KB kb, int groupID) {
		List<OccAgent> groupMembers = c.getMembers();
		// create the group
		Map<OccProfileSim, Integer> minSizes = null;
		Map<OccProfileSim, Integer> prefSizes = null;
		Integer minSize = null;
		if (!useProfileDist) {
			minSize = allowSmallerGroups?c.getMinSize():c.getPrefSize(); // if the group allows smaller membership (e.g., to avoid singles), set the ready size to min size; else use preferred size
		} else {//using profile-specific distributions
			minSizes = new LinkedHashMap<>();
			prefSizes = new LinkedHashMap<>();
			for (OccProfileSim prof: c.profileMap.keySet()) {
				SizeConstrainedKMeans.ClusterProfileData clusterProfileData = c.profileMap.get(prof);
				int min = clusterProfileData.allowSmallerGroups?clusterProfileData.minNumberOfMembers:clusterProfileData.prefNumberOfMembers;
				minSizes.put(prof,min);
				prefSizes.put(prof,clusterProfileData.prefNumberOfMembers);
			}
		}
		// Each group gets its own random color, while the type's color is passed as a separate
		// argument.
		final Color color = new Color (rnd.nextInt(256),rnd.nextInt(256),rnd.nextInt(256));
		OccGroup group = new OccGroup(groupID, "", maxDistance,slowdownTime,requiresLeader,respectSocialDist, minSize, minSizes, prefSizes, leaderProfile, color, this.color);
		group.type = this;
		if (requiresLeader) {
			// find highest priority occ in group
			OccAgent leader = findLeader(groupMembers, kb);

			if (leader != null) {
				leader.getOcc().isGroupLeader =true;
				group.setLeader(leader);
			}
		}
		for (OccAgent member: groupMembers) {
			member.getOcc().occupantGroup = group;
			group.joinDynamically(member);
		}
		group.update(kb);
		
		return group;
	}

	/**
	 * Creates a memberless group sized by sampling the preferred-size curves and registers it at
	 * once. With profile distributions each profile's sample is rounded, e.g. 2.6 becomes 3, and
	 * profiles that round to 0 or below are left out. The counts are summed into the overall size,
	 * and the same map serves as both min and preferred sizes. Otherwise the rounded sample
	 * becomes the min size.
	 */
	public OccGroup createEmptyGroup(KB kb) {
		OccGroup group;
		Color color = new Color (rnd.nextInt(256),rnd.nextInt(256),rnd.nextInt(256));
		if (useProfileDist) {
			int numMembers =0;// sum members in each group
			LinkedIdentityHashMap<OccProfileSim, Integer> map = new LinkedIdentityHashMap<>();
			for (OccProfileSim prof: profileMap.keySet()) {
				GroupCreationData data = profileMap.get(prof);
				int profMemberCount = (int) Math.round(data.prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE));
				if (profMemberCount > 0) {
					numMembers +=profMemberCount;
					map.put(prof, profMemberCount);
				}
			}
			group = new OccGroup(kb.getOccupantGroups().size(), "", maxDistance,slowdownTime,requiresLeader,respectSocialDist,numMembers, map, map,leaderProfile, color, this.color);
		} else {
			int prefMemberCount = (int) Math.round(prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE));
			group = new OccGroup(kb.getOccupantGroups().size(), "", maxDistance,slowdownTime,requiresLeader,respectSocialDist, color, this.color);
			group.setMinSize(prefMemberCount);
		}

		group.type = this;
		kb.addOccupantGroups(Collections.singleton(group));
		return group;
	}

	/**
	 * Picks the member with the highest priority, limited to the leader profile when one is set.
	 * The strict comparison keeps the first of equal priorities, and the result is null when the
	 * list is empty or no member has that profile.
	 */
	private OccAgent findLeader(List<OccAgent> groupMembers, KB kb) {
		OccAgent leader = null;
		double maxPrior = -Double.MAX_VALUE;
		for (OccAgent a : groupMembers) {
			if (a.getPriority(kb)>maxPrior && (leaderProfile == null || a.getOcc().parentProfile == leaderProfile)) { // leader will be highest priority occ from leader profile (if one exists)
				leader = a;
				maxPrior = a.getPriority(kb);
			}
		}
		return leader;
	}
	
	/**
	 * Per-profile size settings passed to the k-means when profile distributions are used.
	 */
	public static class GroupCreationData implements Serializable {
		static final long serialVersionUID = 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;
		public GroupCreationData(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
	}

	/**
	 * Holds groups that can still take members, either as one set or, with restrictRoom, as one
	 * set per room; exactly one of the two fields is non-null.
	 */
	public static class OpenGroups implements Serializable {
		static final long serialVersionUID = 1L;
		public final Set<OccGroup> openGroups;
		public final LinkedHashMap<ANode, Set<OccGroup>> openGroupsMap;
		private final boolean restrictRoom; 
		public OpenGroups(boolean restrictRoom) {
			this.restrictRoom = restrictRoom;
			if (!restrictRoom) {
				openGroups = new LinkedHashSet<>();
				openGroupsMap =null;
			} else {
				openGroups = null;
				openGroupsMap = new LinkedHashMap<>();
			}
		}
		public void add(OccGroup newGroup) {//call only when group can still accept members
			if (!restrictRoom) {
				openGroups.add(newGroup);
			} else {// only need to check first occ as all occs must be in the same room
				// Needs at least one member, because the room is read from the first member's
				// current node.
				ANode room = newGroup.getMembers().iterator().next().getOcc().curNode;
				openGroupsMap.compute(room, (k,v)->{
					Set<OccGroup> set = (v != null)?v: new LinkedHashSet<>();
					set.add(newGroup);
					return set;
				});
			}
		}
		/**
		 * Drops groups that have become ready; they are gathered first and removed afterwards so
		 * the set is not changed while it is being iterated.
		 */
		private void update() {
			Consumer<Set<OccGroup>> updateGroups = groups -> {
				ArrayList<OccGroup> toRemove = new ArrayList<>();// this used to prevent concurrent modification exceptions
				for (OccGroup openGroup : groups) {
					if (openGroup.isReady()) {
						toRemove.add(openGroup);
					}
				}
				groups.removeAll(toRemove);
			};
			if (!restrictRoom) {
				updateGroups.accept(openGroups);
			} else {
				for (ANode room: openGroupsMap.keySet()) {
					updateGroups.accept(openGroupsMap.get(room));				
				}
			}
		}
		/**
		 * A null room selects the flat set, which exists only without restrictRoom; a room with no
		 * entry yields null.
		 */
		public Iterator<OccGroup> getIterator(ANode room) {
			if (room == null) 
				return openGroups.iterator();
			if (openGroupsMap.containsKey(room)) 
				return openGroupsMap.get(room).iterator();
			return null;
		}
	}
	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public int getID() {
		return groupTypeID;
	}

	@Override
	public boolean requiresLeader() {
		return requiresLeader;
	}

	@Override
	public boolean respectSocialDist() {
		return respectSocialDist;
	}

	@Override
	public BehaviorSim getBehavior() {
		return behavior;
	}
	
	@Override
	public double getMaxDistance() {
		return maxDistance;
	}
	
	/**
	 * Returns the same fixed maxDistance as getMaxDistance.
	 */
	@Override
	public double getCurrentMaxDist() {
		return maxDistance;
	}
	
	@Override
	public double getSlowdownTime() {
		return slowdownTime;
	}
}
