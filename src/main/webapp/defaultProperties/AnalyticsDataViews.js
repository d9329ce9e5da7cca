[
	{"id": "AWARDED_BADGES", "type": "prefetch", "subType": "predefined", "source": "AWARDED_BADGES", "kudos": true, "columns": [
		{"id": "badgeId", "sourceName": "id", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "userKey", "sourceName": "USERKEY", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "userName", "sourceName": "USERNAME", "type": "string", "sqlType": "VARCHAR(256)"},
		{"id": "awardDate", "sourceName": "AWARDDATE", "type": "date", "sqlType": "TIMESTAMP", "time": true}
	]},
	{"id": "BADGE_TYPES", "type": "runtime", "kudos": true, "ds": "jdbc/profiles",
		"sql": "Select PROF_PROPERTY_ID as badgeId, PROF_NAME as badgeType From EMPINST.PROFILE_EXTENSIONS Where PROF_KEY = 'BadgeDefinition' And PROF_PROPERTY_ID <> 'BadgeDefinitionStructure' And PROF_DATA_TYPE <> 'Deleted'",
		"columns": [
			{"id": "badgeId", "type": "string", "sqlType": "VARCHAR(256)"},
			{"id": "badgeType", "type": "string", "sqlType": "VARCHAR(256)"}
		]}
]
