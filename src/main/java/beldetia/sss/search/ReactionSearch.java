/*
 * Adds reaction-aware checks to the structure search. initQuery and initTarget record for each
 * atom its component (reactants, agents, then products, numbered in that order), its atom map and
 * its reaction stereo. For the query, they also link atoms sharing a map number into pairs. During
 * matching, compareAtoms keeps atoms within the same role, and isCompatibleIdx keeps both atoms of
 * a pair on atoms with one map number. isValidHit requires a one-to-one component mapping and
 * matching reaction stereo, computing the latter through reactionStereoType when the target does
 * not store it.
 */
package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 <p>
     Class for reaction structure search.
     This class extends the StructureSearch class and is supplied mainly to
     separate reaction specific methods from the original class.
     Note that this class does not support molecule searching.
 </p>

 @see beldetia.sss.search.SearchEngine
 @see beldetia.sss.search.StructureSearch
 */
public class ReactionSearch extends StructureSearch {
    /**
     * The counts split the consecutive component indices stored in query and target into reactant,
     * agent and product ranges.
     */
    private int queryReactantCount;
    private int queryAgentCount;
    private int queryProductCount;
    private int targetReactantCount;
    private int targetAgentCount;
    private int targetProductCount;

    // storage for reaction structure and mapping info.
    private int[] query; // for each query atom: index of its component (reactants, then agents, then products)
    /**
     * The arrays are reallocated only when a larger query arrives, so they may be longer than
     * queryLength.
     */
    private int queryLength = -1;

    private int[] target; // for each target atom: index of its component (reactants, then agents, then products)
    private boolean targetInitialized;
    private int targetLength = -1;

    private int[] queryMap; // for each query atom: the corresponding atom map 
    
    private int[] targetMap; 

    private int[] queryReactionStereo; // for each query atom: the corresponding atom reaction stereo
    private int[] targetReactionStereo;
    /**
     * queryMapPair links each mapped query atom to another query atom with the same map number, -1
     * when there is none; queryComponentPair is scratch space for isValidHit.
     */
    private int[] queryMapPair;
    private int[] queryComponentPair;
    private int queryComponentPairLength = -1;
    
    /**
     * reactor, reaction and searcher are created on first need in reactionStereoType and reused
     * afterwards.
     */
    private Reactor reactor;


    private  Reaction reaction;
    private StructureSearch searcher;

    protected void initQuery() throws SearchException {
   
        RxnMolecule q = (RxnMolecule) super.getQuery();

        super.initQuery();

        int ac = q.getAtomCount();
        int i;

        if(queryLength == -1 || queryLength < ac)
        {
            query = new int[ac];
            queryMap = new int[ac];
            queryMapPair = new int[ac];
            queryReactionStereo = new int[ac];
        }
        queryLength = ac;

        queryReactantCount = q.getReactantCount();
        queryAgentCount = q.getAgentCount();
        queryProductCount = q.getProductCount();


        int c = queryReactantCount + queryAgentCount + queryProductCount;
        if(queryComponentPairLength == -1 || queryComponentPairLength < c)
        {
            queryComponentPair = new int[c];
        }
        queryComponentPairLength = c;

        // Example: with 2 reactants, 1 agent and 1 product, reactant atoms get 0 or 1, agent atoms
        // 2 and product atoms 3.
        for(i = 0; i < queryReactantCount; ++i)
        {
            Molecule m = q.getReactant(i);
            c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                query[q.indexOf(m.getAtom(j))] = i;
            }
        }
        for(i = 0; i < queryAgentCount; ++i)
        {
            Molecule m = q.getAgent(i);
            c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                query[q.indexOf(m.getAtom(j))] = queryReactantCount + i;
            }
        }
        for(i = 0; i < queryProductCount; ++i)
        {
            Molecule m = q.getProduct(i);
            c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                query[q.indexOf(m.getAtom(j))] = queryReactantCount + queryAgentCount + i;
            }
        }

        for(i = 0; i < queryLength; ++i)
        {
            queryMapPair[i] = -1;
            queryReactionStereo[i] = 0;
        }
        // Each mapped atom is paired with the earliest earlier atom that has the same map, which
        // is pointed back. With three atoms on one map, the third takes over the first, and the
        // second still points at the first.
        for(i = 0; i < queryLength; ++i)
        {
            MolAtom atom = q.getAtom(i);
            if(queryMapPair[i] == -1)
            {
                queryMap[i] = atom.getAtomMap();
                if(queryMap[i] > 0)
                {
                    for(int j = 0; j < i; ++j)
                    {
                        if(queryMap[i] == queryMap[j])
                        {
                            queryMapPair[i] = j;
                            queryMapPair[j] = i;
                            break;
                        }
                    }
                }
            }
            // Reaction stereo is kept only for atoms with a positive map number; the others stay
            // 0.
            if(queryMap[i] > 0)
            {
                queryReactionStereo[i] = atom.getReactionStereo();
            }
        }
    }

    protected void initTarget() throws SearchException
    {
        RxnMolecule t = (RxnMolecule) super.getTarget();

        super.initTarget();

        int ac = t.getAtomCount();
        if(targetLength == -1 || target.length < ac)
        {
            target = new int[ac];
            targetMap = new int[ac];
            targetReactionStereo = new int[ac];
        }
        targetLength = ac;

        targetReactantCount = t.getReactantCount();
        targetAgentCount= t.getAgentCount();
        targetProductCount = t.getProductCount();

        int i;
        for(i = 0; i < targetReactantCount; ++i)
        {
            Molecule m = t.getReactant(i);
            int c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                target[t.indexOf(m.getAtom(j))] = i;
            }
        }
        for(i = 0; i < targetAgentCount; ++i)
        {
            Molecule m = t.getAgent(i);
            int c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + i;
            }
        }
        for(i = 0; i < targetProductCount; ++i)
        {
            Molecule m = t.getProduct(i);
            int c = m.getAtomCount();
            for(int j = 0; j < c; ++j)
            {
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + targetAgentCount + i;
            }
        }

        for(i = 0; i < targetLength; ++i)
        {
            targetReactionStereo[i] = 0;
        }
        for(i = 0; i < targetLength; ++i)
        {
            MolAtom atom = t.getAtom(i);
            targetMap[i] = atom.getAtomMap();
            if(targetMap[i] > 0)
            {
                targetReactionStereo[i] = atom.getReactionStereo();
            }
        }
        // setTarget clears this flag, so reactionStereoType initializes target data itself when
        // called first for a new target.
        targetInitialized = true;
    }
    
    protected int[] findFirst0() throws SearchException {
        // isValidHit reads the hit array, so it must be produced.
        this.isHitArrayNeeded = true;
        // The search returns null without running when the query is a reaction and the target is
        // not.
        if(!(getQuery() instanceof RxnMolecule) || (getTarget() instanceof RxnMolecule)) {
            initQuery();
            initTarget();

            // Each query component must map to its own target component of the same role, so a
            // query with more reactants, agents or products than the target cannot match. The
            // precheck is skipped when the base search reports excluded target atoms.
            if(super.excludedTargetAtomCount() == 0)
            {
                if( queryReactantCount > targetReactantCount || 
                    queryAgentCount > targetAgentCount || 
                    queryProductCount > targetProductCount)
                    return null;
            }
            return super.findFirst0();
        }else {
            return null;
        }
    }

    public void setTarget(Molecule mol) {
        super.setTarget(mol);
        targetInitialized = false;
    }

    protected boolean isValidHit(int[] hit) throws SearchException {
        if(!super.isValidHit(hit)) {
            return false;
        }

        int qc, tc;
        int i, j, h;

        // Each query component is bound to the target component hit by its first atom. A later
        // atom in another target component rejects the hit, as does a second query component
        // binding a target component already used. Example: if query component 0 hits target
        // components 1 and then 2, qc is 1 and tc is 2, so the hit fails.
        for(i = 0; i < queryComponentPairLength; ++i)
        {
            queryComponentPair[i] = -1;
        }
        for(i = 0; i < queryLength; ++i)
        {
            // Integer.MIN_VALUE is read as target atom 0; other entries are used by absolute
            // value.
            if(hit[i] == Integer.MIN_VALUE)
            {
                h = 0;
            }else
            {
                h = Math.abs(hit[i]);
            }
            qc = queryComponentPair[query[i]];
            tc = target[h];
            if(qc == -1)
            {
                for(j = 0; j < queryComponentPairLength; ++j)
                {
                    if(queryComponentPair[j] == tc)
                    {
                        return false;
                    }
                }
                queryComponentPair[query[i]] = tc;
            } else
            if(target[h] != qc)
            {
                return false;
            }
        }
        // For each query reactant atom with positive reaction stereo and a map partner,
        // reactionStereoType on the target atoms hit by the atom and its partner must return the
        // query value. Here the hit entries are passed unchanged.
        for(i = 0; i < queryLength; ++i)
        {
            if(query[i] < queryReactantCount && queryReactionStereo[i] > 0 && queryMapPair[i] != -1)
            {
                if(reactionStereoType(hit[i], hit[queryMapPair[i]]) != queryReactionStereo[i])
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * i is an original query atom and j an original target atom; the result is true when both lie
     * in reactants, both in agents, or both in products, judged by component index ranges.
     */
    private boolean compareComponentTypes(int i, int j)
    {
        if(query[i] < queryReactantCount)
        {
            return target[j] < targetReactantCount;
        }
        if(query[i] < queryReactantCount + queryAgentCount)
        {
            return target[j] >= targetReactantCount 
                && target[j] < targetReactantCount + targetAgentCount;
        }
        return target[j] >= targetReactantCount + targetAgentCount;
    }

    protected boolean compareAtoms(final int queryAtom, final int targetAtom) throws SearchException {

        // sub.atomIdxInAtomsArray and atomIdxInAtomsArray turn the search's atom indices into the
        // indices used by the query and target arrays, -1 when there is none; the role check
        // applies only when both exist.
        if(queryAtom < sub.atomIdxInAtomsArrayLength 
            && targetAtom < atomIdxInAtomsArrayLength)
        if(sub.atomIdxInAtomsArray[queryAtom] != -1 
            && atomIdxInAtomsArray[targetAtom] != -1
            && !compareComponentTypes(sub.atomIdxInAtomsArray[queryAtom], atomIdxInAtomsArray[targetAtom]))
        {
            return false;
        }
        int qm = queryAtom < sub.atomIdxInAtomsArrayLength && -1 != sub.atomIdxInAtomsArray[queryAtom] ? 
                queryMap[sub.atomIdxInAtomsArray[queryAtom]] : 0,
            tm = targetAtom < atomIdxInAtomsArrayLength && -1 != atomIdxInAtomsArray[targetAtom] ?
                targetMap[atomIdxInAtomsArray[targetAtom]] : 0;
        // A mapped query atom that has a map partner may not match a target atom that has an index
        // but no map number.
        if(0 != qm && 0 == tm && atomIdxInAtomsArray[targetAtom] != -1 && queryMapPair[sub.atomIdxInAtomsArray[queryAtom]] != -1)
        {
            return false;
        }

        return super.compareAtoms(queryAtom, targetAtom);
    }

    /**
     * i is used as a reactant atom and j as a product atom of the target. A stored nonzero
     * reaction stereo on i is returned as is. Otherwise the result is 0 unless both atoms have
     * atom stereo 512, and in that case the reaction is run and its product compared.
     */
    public int reactionStereoType(int i, int j) throws SearchException
    {
        if(!targetInitialized)
        {
            initTarget();
        }
        int result = targetReactionStereo[i];
        if(result!= 0)
        {
            return result;
        }
        RxnMolecule t = (RxnMolecule) super.getTarget();
        if (t.getParent() != null && t.getParent() instanceof RgMolecule) {
            t = (RxnMolecule)t.clone();
        }
        
        MolAtom ratom = t.getAtom(i);
        int rparity = t.getLocalParity(i);
        int ratomstereo = StructureSearch.getAtomStereo(ratom, rparity);
        if(ratomstereo != 512)
        {
            return 0;
        }

        MolAtom patom = t.getAtom(j);
        int pparity = t.getLocalParity(j);
        int patomstereo = StructureSearch.getAtomStereo(patom, pparity);
        if(patomstereo != 512)
        {
            return 0;
        }


        Molecule[] reactants = new Molecule[targetReactantCount];

        for(int r = 0; r < targetReactantCount; ++r )
        {
            reactants[r] = t.getReactant(r);
        }
        // The reactant atom's reaction stereo is set to 2 before the reaction runs on the target's
        // own reactants.
        ratom.setReactionStereo(2);
        
        if(reactor == null)
        {
            reactor = new Reactor();
        }

        if(reaction == null)
        {
            reaction = new Reaction();
        }

        Molecule[] products = null;
        try
        {
            reaction.setReaction(t);
            reactor.setReaction(reaction);
            reactor.setReactants(reactants);
            products = reactor.react();
        } catch(ReactionException e)
        {
            throw new SearchException("Error during reaction processing: " + e );
        }

        if(searcher == null)
        {
            searcher = new StructureSearch();
        }
        // p is j's product index, found by subtracting the reactant and agent counts from its
        // component index. The target's product p is searched in generated product p: a match
        // gives 2, no match gives 1. Example: with 2 reactants, 1 agent and target[j] of 3, p is
        // 0.
        int p = target[j] - targetReactantCount - targetAgentCount;
        searcher.setQuery(t.getProduct(p));
        searcher.setTarget(products[p]);

        if(searcher.isMatching())
        {
            return 2;
        }
        return 1;
    }

    /**
     * The method runs after the base check for the query atom at depth d, which is matched to
     * target atom idx[d]. Only the later atom of a map pair, by original index, is checked. The
     * target atom recorded for its partner is looked up; when it is found, the current target
     * atom, if it has an original index, must carry a nonzero map equal to that atom's map.
     * Otherwise the extension is accepted.
     */
    protected boolean isCompatibleIdx(int d)
    {
        int
            lastQAtom = d,
            lastTAtom = idx[d],
            origQAtom = -1,
            qMapPair = -1;
        if(!super.isCompatibleIdx(d))
        {
            return false;
        } else
        if(lastQAtom < sub.atomIdxInAtomsArrayLength && (origQAtom = sub.atomIdxInAtomsArray[lastQAtom]) != -1 &&
            (qMapPair = queryMapPair[origQAtom]) != -1 && qMapPair <= origQAtom)
        {
            int qMapPairMatch = -1;
            if((qMapPairMatch = atomIdxInAtomsArray[-1 + idx[sub.idxAtomInMatomArray[qMapPair]]]) != -1)
            {
                int origTAtom = -1;
                if((origTAtom = atomIdxInAtomsArray[lastTAtom]) >= 0 &&
                    (targetMap[origTAtom] == 0 || targetMap[origTAtom] != targetMap[qMapPairMatch]))
                {
                    return false;
                } else
                {
                    return true;
                }
            } else
            {
                return true;
            }
        } else
        {
            return true;
        }
    }
}
