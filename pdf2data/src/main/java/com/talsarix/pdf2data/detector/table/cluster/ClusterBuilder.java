/*
 * Turns a flat list of sentence fragments into column clusters. Blank sentences are dropped,
 * LinesFinder groups the rest into lines, and each line's sentences are split into words wherever
 * a chunk sits at a word boundary. Each word's line index is recorded, then the word lines go to
 * InitialClusters and the result to PostProcessor. preprocess runs the same steps but stops at the
 * word lists. lineList and lineNumberMap are instance state that neither method clears, so a
 * reused builder keeps adding entries to lineNumberMap.
 */
package com.talsarix.pdf2data.detector.table.cluster;

import com.talsarix.pdf2data.detector.LinesFinder;
import com.talsarix.pdf2data.detector.table.cluster.structure.Vertex;
import com.talsarix.pdf2data.detector.table.cluster.structure.VertexGroup;
import com.talsarix.pdf2data.lib.PdfLibFactory;
import com.talsarix.pdf2data.structure.PIBunch;
import com.talsarix.pdf2data.structure.TPIGroup;
import com.talsarix.pdf2data.structure.text.TPILine;
import com.talsarix.pdf2data.structure.text.TPISentence;
import com.talsarix.pdf2data.util.ChunkSpaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main class of cluster algorithm
 * just run "getClustersForColumns" method to get clusters
 * */
public class ClusterBuilder {

	Map<TPISentence, Vertex> vertexMap = new HashMap<TPISentence, Vertex>();

	/**
	 * Maps each word to the index of its line in the word lists, counted after lines that yield no
	 * words are removed.
	 */
	Map<TPISentence, Integer> lineNumberMap = new HashMap<TPISentence, Integer>();

	/**
	 * Passed to InitialClusters through setCoeff; it stays 1 unless the double constructor sets
	 * it.
	 */
	private double coeffBetweenLines = 1;

	List<TPIGroup> lineList;
	
	/**
	 * Fetched once from the factory when the class loads and shared by all builders.
	 */
	private static final ChunkSpaceUtil chunkSpaceUtility = PdfLibFactory.getInstance().getChunkSpaceUtil();

	public ClusterBuilder(double c) {
		coeffBetweenLines = c;
	}

	/**
	 * Package-private; it leaves coeffBetweenLines at its default of 1.
	 */
	ClusterBuilder() {
	}

	private List<Vertex> vertexList = new ArrayList<Vertex>();
	private List<VertexGroup> initialClusters = new ArrayList<VertexGroup>();
	private LinesFinder linesFinder = new LinesFinder();

	/**
	 * @param sentenceList
	 * @return List<VertexGroup> of clusters
	 */
	public List<VertexGroup> getClustersForColumns(List<TPIGroup> sentenceList, List<String> headers) {

		List<TPIGroup> result = new ArrayList<TPIGroup>();
		// Skip All Blank Spaces
		for (TPIGroup x : sentenceList) {
			// Every element must be a TPISentence, or this cast throws ClassCastException.
			TPISentence trim = ((TPISentence) x).trim();
			// String.trim only strips characters up to U+0020, so non-breaking spaces are first
			// turned into plain spaces; a sentence made only of U+00A0 characters is then treated
			// as blank and dropped.
			if (!(trim.toString().replaceAll("\\u00a0", " ").trim().equals("")))
				result.add(trim);
		}

		lineList = linesFinder.getLineList(result);

		List<List<TPISentence>> wordList = new ArrayList<List<TPISentence>>();
		for (TPIGroup line : lineList) {
			wordList.add(new ArrayList<TPISentence>());
			for (TPISentence sent : ((TPILine) line).getSet()) {
				TPISentence word = new TPISentence();
				// The first chunk always opens a word, so a sentence with no chunks would throw
				// here.
				word.add(sent.getBunchList().get(0));
				for (int i = 1; i < sent.getBunchList().size(); i++) {
					// When chunk i starts a new word after chunk i-1, the current word is flushed
					// and a new one begins. For chunks A, B, C where only C is at a boundary, this
					// gives the words [A B] and [C].
					if(chunkSpaceUtility.isChunkAtWordBoundary(sent.getBunchList().get(i), sent.getBunchList().get(i-1))){
						if(!word.getBunchList().isEmpty() && !word.toString().equals(""))
							wordList.get(wordList.size() - 1).add(word);
						word = new TPISentence();
						word.add(sent.getBunchList().get(i));
					} else {
						word.add(sent.getBunchList().get(i));
					}
				}
				if(!word.getBunchList().isEmpty() && !word.toString().equals(""))
					wordList.get(wordList.size() - 1).add(word);
			}
			// A line with no non-empty words is removed so that line indices stay consecutive.
			if (wordList.get(wordList.size() - 1).isEmpty()) {
				wordList.remove(wordList.size() - 1);
			}
		}
		for (int i = 0; i < wordList.size(); i++) {
			for (TPISentence sentence : wordList.get(i)) {
				lineNumberMap.put(sentence, i);
			}
		}

		double pageSizeY = -1;
		double pageSizeX = -1;

		for (List<TPISentence> list : wordList) {
			for (TPISentence word : list) {
				if (pageSizeY < word.getBbox().topY)
					pageSizeY = word.getBbox().topY;
				if (pageSizeX < word.getBbox().rightX)
					pageSizeX = word.getBbox().rightX;
			}
		}

		// INITIALIZATION of Clusters
		InitialClusters initialClustersBuilder = new InitialClusters(this, headers, "simple");
		initialClustersBuilder.setCoeff(coeffBetweenLines);
		// Replaces any clusters left over from an earlier call.
		initialClusters = initialClustersBuilder.make(wordList);
		
		return new PostProcessor().make(vertexList, initialClusters);
	}
	
	/**
	 * Does the same blank filtering, line finding, word splitting and line numbering as
	 * getClustersForColumns, then returns the word lists without clustering them.
	 */
	@SuppressWarnings("javadoc")
	public List<List<TPISentence>> preprocess(List<TPIGroup> sentenceList){

		List<TPIGroup> result = new ArrayList<TPIGroup>();
		// Skip All Blank Spaces
		for (TPIGroup x : sentenceList) {
			TPISentence trim = ((TPISentence) x).trim();
			if (!(trim.toString().replaceAll("\\u00a0", " ").trim().equals("")))
				result.add(trim);
		}

		lineList = linesFinder.getLineList(result);

		List<List<TPISentence>> wordList = new ArrayList<List<TPISentence>>();
		for (TPIGroup line : lineList) {
			wordList.add(new ArrayList<TPISentence>());
			for (TPISentence sent : ((TPILine) line).getSet()) {
				TPISentence word = new TPISentence();
				word.add(sent.getBunchList().get(0));
				for (int i = 1; i < sent.getBunchList().size(); i++) {
					if(chunkSpaceUtility.isChunkAtWordBoundary(sent.getBunchList().get(i), sent.getBunchList().get(i-1))){
						if(!word.getBunchList().isEmpty() && !word.toString().equals(""))
							wordList.get(wordList.size() - 1).add(word);
						word = new TPISentence();
						word.add(sent.getBunchList().get(i));
					} else {
						word.add(sent.getBunchList().get(i));
					}
				}
				if(!word.getBunchList().isEmpty() && !word.toString().equals(""))
					wordList.get(wordList.size() - 1).add(word);
			}
			if (wordList.get(wordList.size() - 1).isEmpty()) {
				wordList.remove(wordList.size() - 1);
			}
		}

		for (int i = 0; i < wordList.size(); i++) {
			for (TPISentence sentence : wordList.get(i)) {
				lineNumberMap.put(sentence, i);
			}
		}

		double pageSizeY = -1;
		double pageSizeX = -1;

		for (List<TPISentence> list : wordList) {
			for (TPISentence word : list) {
				if (pageSizeY < word.getBbox().topY)
					pageSizeY = word.getBbox().topY;
				if (pageSizeX < word.getBbox().rightX)
					pageSizeX = word.getBbox().rightX;
			}
		}
		return wordList;
	}

}
