[
	{"id": "BADGE_AWARDS", "source": "sql", "kudos": true,
		"select": "A.badgeId as badgeId, B.badgeType as badgeType, 1 as awards",
		"dataViews": [
			{"id": "AWARDED_BADGES", "alias": "A"},
			{"id": "BADGE_TYPES", "alias": "B", "joinType": "left join", "joinOn": "A.badgeId = B.badgeId", "select": "badgeId, badgeType", "columns": [
				{"id": "badgeId", "sqlType": "VARCHAR(256)"},
				{"id": "badgeType", "sqlType": "VARCHAR(256)"}
			]}
		],
		"columns": [
			{"id": "badgeId", "type": "string"},
			{"id": "badgeType", "type": "string"},
			{"id": "awards", "type": "int", "multipliedStat": false}
		]}
]
