/*
 * Values shared by ChessBrd and JavaGame: the start position, the promotion pieces and the result
 * texts. Piece codes are those of BrdView.pctosprite (1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen,
 * 6 king); white's pieces carry +8.
 */
interface Constants {

    /**
     * Square 0 is a1 and each rank holds eight squares; white stands on ranks 1 and 2.
     */
    char[] defboard = {
        12, 10, 11, 13, 14, 11, 10, 12,
        9, 9, 9, 9, 9, 9, 9, 9,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1,
        4, 2, 3, 5, 6, 3, 2, 4,
    };

    /**
     * The piece a pawn becomes, indexed by the two promotion bits of a move: knight, bishop, rook,
     * queen.
     */
    int[] prompces = { 2, 3, 4, 5 };

    /**
     * The result texts, indexed by the two result bits of a game.
     */
    String[] StringResult = { "*", "1-0", "0-1", "1/2-1/2" };

}
